/*
 * Drives a PIN pad in two ways: many calls pass straight through to native JFun routines, while
 * others build a request payload in a local buffer and run one request/reply exchange over ExComm.
 * In an exchange, the payload is laid out from offset 0. ExComm.MakeRs232SendPack frames it under
 * a command code and returns the length handed to Rs232Write, and Rs232Read then waits, with a
 * timeout in milliseconds, for the reply to the same command code. Most exchanges return reply
 * byte 0 as the status and copy later reply bytes into caller arrays. Failures before that give
 * local codes such as 0xee for null arguments and 0xff or 255 for a failed write. No state is kept
 * between calls, since every buffer is local.
 */
package com.ex.trans.api;

import android.content.Context;
import android.util.Log;

import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.trans.api.jni.JFun;
import com.ex.trans.api.struct.DateUser;
import com.ex.trans.api.struct.TimeUser;
import com.ex.utils.ByteUtils;
import com.ex.utils.PPUpdate;


public class PinpadApi {


	/**
	 * The methods from here through PPSetBaude_Api are thin pass-throughs to JFun, and their
	 * arguments and return codes are those of the native routines.
	 */
	public static void PPPowerOn_Api() {
		JFun.PPPowerOn_jni();
	}

	public static void PPPowerOff_Api() {
		JFun.PPPowerOff_jni();
	}

	
	public static void PPScrCls_Api() {
		JFun.PPScrCls_jni();
	}
	
	public static int CoveDispAmt(byte[] pasAmt, byte[] pasTxt) {
		return JFun.CoveDispAmt(pasAmt, pasTxt);
	}
	
	public static int PPDisAmt_Api(byte[] pasTxt, int iTxtLen) {
		return JFun.PPDisAmt_jni(pasTxt, iTxtLen);
	}
	
	public static int PPPreGetPwd_Api(byte[] pasAmt, int piPasLen, byte[] piKey, int piKeyLen) {
		return JFun.PPPreGetPwd_jni(pasAmt, piPasLen, piKey, piKeyLen);
	}
	
	public static int PPGetPwd_Api(int piKeyNum, int piKeyLen, int iWaitSec, byte[] szCardData, byte[] piPWx, int iPWxSize) {
		// copy with one extra zero byte so the native side gets a terminated buffer
		byte[] result = new byte[szCardData.length+1];
		System.arraycopy(szCardData, 0, result, 0, szCardData.length);
		return JFun.PPGetPwd_jni(piKeyNum, piKeyLen, iWaitSec, result, piPWx, iPWxSize);
	}
	public static int PPGetExpress_Api(byte[] piData) {
		return JFun.PPGetExpress_jni(piData);
	}
	
	public static int PPWriteMKey_Api(int PinKeyID, int KeyLen, byte[] PinKeyData) {
		return JFun.PPWriteMKey_jni(PinKeyID, KeyLen, PinKeyData);
	}
	
	public static int PPWriteWKey_Api(int PinKeyID, int piIndex, int KeyLen, byte[] PinKeyData) {
		return JFun.PPWriteWKey_jni(PinKeyID, piIndex, KeyLen, PinKeyData);
	}
	
	public static int PPMac_Api(int PinKeyID, int piIndex, byte[] piData, int piDataLen, byte[] piMac, int piMode) {
		return JFun.PPMac_jni(PinKeyID, piIndex, piData, piDataLen, piMac, piMode);
	}
	
	public static int PPWriteIcBcKey_Api(byte[]piApduCmd, int piBaude, int piWaitSec, int piCardType, int piICEmv, int piICNo, byte[] piData) {
		return JFun.PPWriteIcBcKey_jni(piApduCmd, piBaude, piWaitSec, piCardType, piICEmv, piICNo, piData);
	}
	
	public static int PPDes_Api(int PinKeyID, int piIndex, int piMode, byte[] piData, int piDataLen, byte[] piOut) {
		return JFun.PPDes_jni(PinKeyID, piIndex, piMode, piData, piDataLen, piOut);
	}
	
	public static int PPSavePinPadSn_Api(byte[] pData) {
		return JFun.PPSavePinPadSn_jni(pData);
	}
	
	public static int PPReadPinPadSn_Api(byte[] pBuf) {
		return JFun.PPReadPinPadSn_jni(pBuf);
	}
	
	public static int PPGetVersion_Api(byte[] pBuf, byte[] pVerInfo) {
		return JFun.PPGetVersion_jni(pBuf, pVerInfo);
	}
	
	
	public static int PPWriteKey_Api(int keyID, int keyIdx, byte[] pass, int passLen, int waitSec, byte[] result) {
		return JFun.PPWriteKey_jni(keyID, keyIdx, pass, passLen, waitSec, result);
	}
	
	
	public static int PPSetBaude_Api(int piBaude)
	{
		return JFun.PPSetBaude_jni(piBaude);
	}
	
	
	/**
	 * Each call builds a new PPUpdate with a null Context and the given listener, and returns its
	 * PPAutoUpdate() result.
	 */
	public static int PPUpdateAutoFromOTA_Api(PPUpdate.IUpdatePinPadListener callback){
		return (new PPUpdate(null,callback).PPAutoUpdate());
	}
	
	/**
	 * Works like the OTA variant, except that PPUpdate gets the caller's Context and PPAutoUpdate
	 * receives pIniPath.
	 */
	public static int PPUpdateAssetZipFiles_Api(Context pAssetAddr, String pIniPath, PPUpdate.IUpdatePinPadListener callback)
	{
		return (new PPUpdate(pAssetAddr,callback).PPAutoUpdate(pIniPath));
	}
	
	
	/**
	 * Sends command 44 with the key-entry parameters, copies the returned key bytes into pKey and
	 * returns the reply status byte. It returns 0xee for a null pKey, 0xff if the write fails and
	 * 3 if the read fails.
	 */
	public static int PPGetScanfEx_Api(int iTMKIndex, int iMKSKIndex, int piKeyLen,
			byte[] pKey, int iCfm, int iMode, int sclMin, int sclMax, int iChar)
	{
		int 			iRet;
		int 			iCmd;
		byte[] 		bufSend = new byte[600];
		byte[] 		bufRecv = new byte[600];
		byte[]	 	ucLenRecv= new byte[4];
		if(pKey == null)
		{
			return 0xee;
		}
		
		iCmd = 44;
		// Byte 0 is preset to -1, so a reply that leaves it unwritten makes the method return -1
		// rather than 0.
		bufRecv[0] = (byte)-1;
		// single-byte copies of the parameters, followed by the 32-bit encoded fields
		bufSend[0] = (byte)iTMKIndex;
		bufSend[1] = (byte)iMKSKIndex;
		bufSend[2] = (byte)piKeyLen;
		bufSend[3] = (byte)iCfm;
		bufSend[4] = (byte)iMode;
		bufSend[5] = (byte)sclMin;
		bufSend[6] = (byte)sclMax;
		bufSend[7] = (byte)iChar;
		
		// Scratch space for the four-byte encodings; it is cleared before each conversion so that
		// no bytes carry over from the previous value.
		byte[] 		w = new byte[4];
		ByteUtils.memset(w , 0 , 4);
		ByteArrayCodec.U32ToU8Arr(w,iTMKIndex);
		ByteUtils.memcpy(bufSend,8 , w , 0 , 4);
		
		ByteUtils.memset(w , 0 , 4);
		ByteArrayCodec.U32ToU8Arr(w,iMKSKIndex);
		ByteUtils.memcpy(bufSend,12 , w , 0 , 4);
		
		ByteUtils.memset(w , 0 , 4);
		ByteArrayCodec.U32ToU8Arr(w,piKeyLen);
		ByteUtils.memcpy(bufSend,16 , w , 0 , 4);
		
		ByteUtils.memset(w , 0 , 4);
		ByteArrayCodec.U32ToU8Arr(w,iCfm);
		ByteUtils.memcpy(bufSend,20 , w , 0 , 4);
		
		// Offsets 24 and 25 hold single bytes again, and the four-byte sclMax and iChar fields at
		// 26 and 30 end the payload at offset 34, which matches the length 8+4+4+4+4+10 = 34
		// passed below.
		bufSend[24] = (byte)iMode;
		bufSend[25] = (byte)sclMin;
		
		ByteUtils.memset(w , 0 , 4);
		ByteArrayCodec.U32ToU8Arr(w,sclMax);
		ByteUtils.memcpy(bufSend,26 , w , 0 , 4);
		
		ByteUtils.memset(w , 0 , 4);
		ByteArrayCodec.U32ToU8Arr(w,iChar);
		ByteUtils.memcpy(bufSend,30 , w , 0 , 4);
		
		iRet = ExComm.Rs232Write((byte[])bufSend, ExComm.MakeRs232SendPack(iCmd, (byte[])bufSend, 8+4+4+4+4+10));
		if( iRet != 0 )
		{
			return(0xff);
		}
		
		// Waits up to 80000 ms for the reply to command 44; a failed read returns 3, not the 0xfe
		// used by the short queries.
		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 80000);
		if( iRet != 0 )
		{
			return(3);
		}

		// The reported length includes the status byte, and a negative decode is treated as zero.
		int iLenRecv = ByteArrayCodec.lArry2int(ucLenRecv);
		if( iLenRecv < 0 )
		{
			iLenRecv = 0;
		}
		// Byte 0 of the reply is the status, so the key starts at 1; clamped to both buffers,
		// e.g. a reported 700 with a 16-byte pKey copies 16 bytes.
		iLenRecv = Math.min(iLenRecv - 1, Math.min(pKey.length, bufRecv.length - 1));
		// The outer max covers an empty reply: a reported length of 0 gives min(-1, ...) = -1, so
		// nothing is copied.
		ByteUtils.memcpy(pKey, 0, bufRecv, 1, Math.max(iLenRecv, 0));
		return(bufRecv[0]);
	}
	
	
	/**
	 * Sends command 72 with an empty payload and returns reply byte 0, or 0xff on a write failure
	 * and 0xfe on a read failure within 2000 ms.
	 */
	public static int PPPInitEx_Api()
	{
		int 		iRet;
		int 		iCmd;
		byte[] 		bufSend = new byte[600];
		byte[]  	bufRecv = new byte[600];
		byte[] 		ucLenRecv = new byte[4];
			
		ByteUtils.memset(bufSend,0,600);
		ByteUtils.memset(bufRecv,0,600);

		iCmd = 72;
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 0));
		if (iRet != 0)
		{
			return(0xff);
		}

		iRet = ExComm.Rs232Read(iCmd, (byte[]) bufRecv, ucLenRecv, 2000);
		if (iRet != 0)
		{
			return(0xfe);
		}

		return (bufRecv[0]);
	}
	
	/**
	 * Checks whether the pad answers command 0xff and ignores the reply content. It returns 0 when
	 * the read succeeds, 1 when Rs232Read returns -2, 2 for any other read result and -1 when the
	 * write fails.
	 */
	public static int PPCheckState_Api( int iTimeOutMS)
	{
		byte[] 		bufSend = new byte[32];
		byte[] 		bufRecv = new byte[32];
		byte[] 		ucLenRecv = new byte[4];
		
		// Sets a timeout floor: any value up to 100, such as 50 or 0, becomes 100 ms.
		if( iTimeOutMS <= 100 )
		{
			iTimeOutMS = 100;
		}
		
		if( ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(0xff, bufSend, 0)) != 0 )
		{
			return(-1);
		}
		
		int iRc = ExComm.Rs232Read(0xff, bufRecv, ucLenRecv, iTimeOutMS);
		Log.d("PPCheckState_Api", "result:"+iRc);
		
		if( iRc == -2 )
		{
			return(1);
		}
		
		if( iRc == 0 )
		{
			return(0);
		}
		
		return(2);
	}
	
	/**
	 * Packs the date and time into a 9-byte payload for command 76 and returns reply byte 0, or
	 * 0xff on a write failure and 0xfe on a read failure.
	 */
	public static int SetTimeEx_Api(DateUser Datebuf , TimeUser Timebuf)
	{
		int 		iRet;
		int 		iCmd;
		byte[] 		bufSend = new byte[16];
		byte[] 		bufRecv = new byte[128];
		byte[] 		ucLenRecv = new byte[4];
		
			
		// Layout: year at bytes 0–1 via short2lArry, then month, day and weekday at 2–4.
		ByteArrayCodec.short2lArry(bufSend,Datebuf.getYear());
	    bufSend[2] = Datebuf.getMon();
	    bufSend[3] = Datebuf.getDay();
	    bufSend[4] = Datebuf.getDow() ;


	    // Byte 5 stays zero from allocation, and hour, minute and second go to bytes 6–8;
	    // GetTimeEx_Api reads this same layout back.
	    bufSend[6] = Timebuf.getHour();
	    bufSend[7] = Timebuf.getMin();
	    bufSend[8] = Timebuf.getSec();
			
		iCmd = 76;
		
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 9));
		if (iRet != 0)
		{
			return(0xff);
		}

		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 2000);
		if (iRet != 0)
		{
			return(0xfe);
		}

		return(bufRecv[0]);
	}

	/**
	 * Requests the clock with command 77, fills Date and Time from the reply at the offsets
	 * SetTimeEx_Api writes, and returns reply byte 0.
	 */
	public static int GetTimeEx_Api(DateUser Date , TimeUser Time)
	{
		byte[] 		ucLenRecv = new byte[4];
		int 		iRet;
		int 		iLen;
		int 		iCmd;
		byte[] 		bufSend = new byte[128];
		byte[] 		bufRecv = new byte[128];

		iCmd = 77;
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 0));
		if (iRet != 0)
		{
			return(255);
		}

		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 2000);
		if (iRet != 0)
		{
			return(0xfe);
		}
		
		iLen = ByteArrayCodec.lArry2int(ucLenRecv);
		// Counts the bytes after the status, clamped to 0 and to the 127 the buffer can hold after
		// byte 0; for example, a reported 200 gives 127.
		int iCopyLen = Math.min(Math.max(iLen - 1, 0), bufRecv.length - 1);
		// Holds at least 9 bytes, so offsets 0–8 can always be read: a reported length of 5 copies
		// 4 bytes and leaves bytes 4–8 at zero.
		byte[] response = new byte[Math.max(iCopyLen, 9)];
		System.arraycopy(bufRecv,1,response,0,iCopyLen); 
		
	    Date.setYear(ByteArrayCodec.lArry2short(response)) ;
	    Date.setMon(response[2]);
	    Date.setDay(response[3]);
	    Date.setDow(response[4]);
	    
	    Time.setHour(response[6]);
	    Time.setMin(response[7]);
	    Time.setSec(response[8]);
		
	    return(bufRecv[0]);
	}
	
	/**
	 * Sends command 45 with the requested length as one byte, then copies IvLen bytes from reply
	 * offset 1 into pszInfo. It returns 0xee for a null pszInfo, 0xff on a write failure and 0xfe
	 * on a read failure.
	 */
	public static int GetTermInforEx_Api(byte[] pszInfo, int IvLen)
	{
		byte[] 		bufSend = new byte[600];
		byte[] 		bufRecv = new byte[600];
		byte[] 		ucLenRecv = new byte[4];
		int 		iCmd;
		int 		iRet;

		if( pszInfo ==null)
		{
			return(0xee);
		}
		
		// Capped because the value travels in a single byte: 300 becomes 255 rather than wrapping
		// to 44.
		if( IvLen > 255 )
		{
			IvLen = 255;
		}
		
		iCmd = 45;
		bufSend[0] = (byte)IvLen;
		// Preset to -1, so a reply that leaves byte 0 unwritten makes the method return -1.
		bufRecv[0] = (byte)-1;
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 1));
		if (iRet != 0)
		{
			return(0xff);
		}
		
		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 2000);
		if( iRet != 0 )
		{
			return(0xfe);
		}
	    	ByteUtils.memcpy(pszInfo,0,bufRecv,1,IvLen);
		
		return(bufRecv[0]);
	}
	
	/**
	 * Sends command 100 and returns the reply status. It returns 0xee if TIK_Data or CIK_KSN is
	 * null, 0xff on a write failure and 3 on a read failure within 80000 ms.
	 */
	public static int PPDukptWriteTIK_Api( int bTIKType, int bTIKIndex, int bTIKDataLen,byte[] TIK_Data, byte[] CIK_KSN, int workkeyIndex)
	{
		byte[] 		bufSend = new byte[600];
		byte[] 		bufRecv = new byte[600];
		byte[] 		ucLenRecv = new byte[4];
		int 		iCmd;
		int 		iRet;
		int 		bufSendLen;
		
		
		iCmd = 100;
		
		ByteUtils.memset(bufSend , 0 , 600);
		ByteUtils.memset(bufSend , 0 , 600);
		
		if ((TIK_Data == null) || (CIK_KSN == null))
	    {
	        return(0xee);
	    }
		bufSend[0] = (byte)bTIKType;
		bufSend[1] = (byte)bTIKIndex;
		bufSend[2] = (byte)bTIKDataLen;
		
		ByteUtils.memcpy(bufSend, 3, TIK_Data, 0, bTIKDataLen);
		// Payload: type, index and length bytes, then bTIKDataLen bytes of TIK_Data, 10 bytes of
		// CIK_KSN and one workkeyIndex byte. For a 16-byte key this totals 3+16+10+1 = 30, and the
		// two arrays must hold that many bytes.
		bufSendLen = 3 + bTIKDataLen;
		
		ByteUtils.memcpy(bufSend, bufSendLen, CIK_KSN, 0, 10);
		bufSendLen+=10;
		
		bufSend[bufSendLen] = (byte)workkeyIndex;
		bufSendLen++;
		
		// The framed length returned here replaces the payload length and is the count that gets
		// written.
		bufSendLen = ExComm.MakeRs232SendPack(iCmd, bufSend, bufSendLen);
		iRet = ExComm.Rs232Write(bufSend, bufSendLen);
		if (iRet != 0)
		{
			return(0xff);
		}
		
		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 80000);
		if( iRet != 0 )
		{
			return(3);
		}
		
		return(bufRecv[0]);
	}
	
	
	
	/**
	 * Sends command 101 with the index as a one-byte payload. On status 0, the 10 bytes after the
	 * status are copied into CIK_KSN; otherwise CIK_KSN is left as it was. A write failure gives
	 * 255 and a read failure gives 3.
	 */
	public static int PPGetDukptKSN_Api(int  TIKIndex, byte[]  CIK_KSN)
	{
		byte[] 		bufSend = new byte[600];
		byte[] 		bufRecv = new byte[600];
		byte[] 		ucLenRecv = new byte[4];
		int 		iCmd;
		int 		iRet;
		
		ByteUtils.memset(bufSend , 0, 600);
		ByteUtils.memset(bufRecv , 0 , 600);

		if (CIK_KSN == null)
		{
		        return(0xee);
		}
		iCmd = 101;
		bufSend[0] = (byte)TIKIndex;
		
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 1));
		if (iRet != 0)
		{
			return(255);
		}

		
		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 80000);
		if (iRet != 0)
		{
			return(3);
		}
		
		if (bufRecv[0] == 0)
		{
			ByteUtils.memcpy(CIK_KSN , 0 , bufRecv , 1 , 10);
		}
		
		return(bufRecv[0]);
	}


	/**
	 * Sends command 102 with the index as the only payload byte and returns only the reply status.
	 */
	public static int PPDukptIncreaseKsn_Api( int TIKIndex)
	{
		byte[] 		bufSend = new byte[600];
		byte[] 		bufRecv = new byte[600];
		byte[] 		ucLenRecv = new byte[4];
		int 		iCmd;
		int 		iRet;

		ByteUtils.memset(bufSend , 0, 600);
		ByteUtils.memset(bufRecv , 0 , 600);

		iCmd = 102;
		bufSend[0] = (byte)TIKIndex;
		
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 1));
		if (iRet != 0)
		{
			return(255);
		}
		
		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 80000);
		if (iRet != 0)
		{
			return(3);
		}
		
		return(bufRecv[0]);
	}
	
	
	
	/**
	 * Sends command 103 with a five-byte header (the four int arguments as single bytes, then the
	 * message length) followed by szMsg. It returns 0xee if any array is null, 255 on a write
	 * failure and 3 on a read failure.
	 */
	public static int PPGetPinDukpt_Api( int byInformation , int PinPdTm, int iEntryType , int resultKsnlen ,byte[] szMsg, byte[] pResultPin ,byte[] pKSNData )
	{
		byte[] 		bufSend = new byte[600];
		byte[] 		bufRecv = new byte[600];
		byte[] 		ucLenRecv = new byte[4];
		int 		iCmd;
		int 		iRet;
		
		ByteUtils.memset(bufSend , 0 ,600);
		ByteUtils.memset(bufRecv , 0 , 600);
		
		if ( ( szMsg == null ) || ( pResultPin == null ) || ( pKSNData == null ) )
		{
			return (0xee);
		}
		
		iCmd = 103;
		bufSend[0] = (byte)byInformation;
		bufSend[1] = (byte)PinPdTm;
		bufSend[2] = (byte)iEntryType;
		bufSend[3] = (byte)resultKsnlen;
		bufSend[4] = (byte)szMsg.length;
		
		ByteUtils.memcpy(bufSend , 5 , szMsg , 0 , (byte)szMsg.length);
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 5 + (byte)szMsg.length));
		if (iRet != 0)
		{
			return(255);
		}
		
		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 80000);
		if (iRet != 0)
		{
			return(3);
		}
		
		// On success the reply holds 10 bytes at offset 1 copied to pKSNData and 8 bytes at
		// offset 11 copied to pResultPin.
		if (bufRecv[0] == 0)
		{
			ByteUtils.memcpy(pKSNData , 0 , bufRecv , 1 , 10);
			ByteUtils.memcpy(pResultPin , 0 , bufRecv , 11 , 8);
		}
		return(bufRecv[0]);
	}
	
	/**
	 * Sends command 104 with three parameter bytes, the two-byte message length and iLen bytes of
	 * szMsg. On status 0 the reply yields 10 bytes for pResultKSN and 8 bytes for pResultMAC.
	 */
	public static int PPGetMacDukpt_Api( int byInformation , int PinPdTm, byte[] szMsg , int iLen , byte[] pResultMAC ,byte[] pResultKSN  , int resultKsnlen)
	{
		byte[] 		bufSend = new byte[2048];
		byte[] 		bufRecv = new byte[600];
		byte[] 		ucLenRecv = new byte[4];
		int 		iCmd;
		int 		iRet;
		
		ByteUtils.memset(bufSend , 0 , 2048);
		ByteUtils.memset(bufRecv , 0 , 600);
		
		if ( ( szMsg == null ) || ( pResultMAC == null ) || ( pResultKSN == null ) )
		{
			return (0xee);
		}
		
		iCmd = 104;
		bufSend[0] = (byte)byInformation;
		bufSend[1] = (byte)PinPdTm;
		bufSend[2] = (byte)resultKsnlen;
		// two-byte big-endian message length
		bufSend[3] = (byte)(iLen/256);
		bufSend[4] = (byte)(iLen%256);
		
		// For iLen 300 the length bytes are 1 and 44; after the 5-byte header, the 2048-byte send
		// buffer leaves room for at most 2043 message bytes.
		ByteUtils.memcpy(bufSend , 5 , szMsg , 0 , iLen);
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 5 + iLen));
		if (iRet != 0)
		{
			return(255);
		}
		
		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 80000);
		if (iRet != 0)
		{
			return(3);
		}
		
		if (bufRecv[0] == 0)
		{
			ByteUtils.memcpy(pResultKSN , 0 , bufRecv , 1 , 10);
			ByteUtils.memcpy(pResultMAC , 0 , bufRecv , 11 , 8);
		}
		return(bufRecv[0]);
	}

	/**
	 * Sends command 105 with four parameter bytes, an 8-byte IV at 4–11, the two-byte length at
	 * 12–13 and the message from offset 14. On status 0 the reply yields 10 bytes for pResultKSN
	 * and 16 for pDstResultOut. It returns 0xee if clearMsg or an output array is null, 255 on a
	 * write failure and 3 on a read failure.
	 */
	public static int PPDukptTdes_Api( int info , int uiMode , int uiKSNKeyIdx , 
			byte[] IVData , byte[] clearMsg, int clearMsgLen, int uiSrcKeyIdx ,byte[] pDstResultOut, byte[] pResultKSN)
	{
		byte[] 		bufSend = new byte[2048];
		byte[] 		bufRecv = new byte[600];
		byte[] 		ucLenRecv = new byte[4];
		int 		iCmd;
		int 		iRet;
	
		
		byte[] iv = new byte[12];
		
		ByteUtils.memset(bufSend , 0 , 2048);
		ByteUtils.memset(bufRecv , 0 , 600);
		ByteUtils.memset(iv , 0 , 12);
		
		if ( ( clearMsg == null ) || ( pDstResultOut == null ) || ( pResultKSN == null ) )
		{
			return (0xee);
		}
		
		iCmd = 105;
		bufSend[0] = (byte)info;
		bufSend[1] = (byte)uiMode;
		bufSend[2] = (byte)uiKSNKeyIdx;
		bufSend[3] = (byte)uiSrcKeyIdx;
		
		// a zero IV is sent when none is given
		if (IVData == null)
	    {
	        ByteUtils.memcpy(bufSend, 4, iv, 0, 8);
	    }
	    else
	    {
	        // IVData must hold at least 8 bytes, and only the first 8 are sent.
	        ByteUtils.memcpy(bufSend, 4, IVData, 0, 8);
	    }
		// Uses the same split as PPGetMacDukpt_Api; the header here is 14 bytes, so at most 2034
		// message bytes fit.
		bufSend[12] = (byte)(clearMsgLen/256);
		bufSend[13] = (byte)(clearMsgLen%256);
		
		ByteUtils.memcpy(bufSend , 14 , clearMsg , 0 , clearMsgLen);
		iRet = ExComm.Rs232Write(bufSend, ExComm.MakeRs232SendPack(iCmd, bufSend, 14 + clearMsgLen));
		if (iRet != 0)
		{
			return(255);
		}
		
		iRet = ExComm.Rs232Read(iCmd, bufRecv, ucLenRecv, 80000);
		if (iRet != 0)
		{
			return(3);
		}
	
		if (bufRecv[0] == 0)
		{
			ByteUtils.memcpy(pResultKSN , 0 , bufRecv , 1 , 10);
			ByteUtils.memcpy(pDstResultOut , 0 , bufRecv , 11 , 16);
		}
		return(bufRecv[0]);
	}

}
