package com.tormerix.services;

import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.PSAM;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PinpadBinder extends BaseService {
	
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private PinEventListener pinEventListener = new PinEventListener();
	private boolean beep = true;

	private boolean ListenerLock = false;
	
	private boolean isDukptKey = false;
	
	
	@JavascriptInterface
	public boolean loadDukptTIKByBDK(int grpid, String tik, String ksn) throws Exception{
		LogUtil.si(getClass(), "loadDukptTIKByBDK");
		validateNull(tik, "tik");
		validateNull(ksn, "ksn");
		validateMinNumber(grpid, "grpid", 1);
		validateMaxNumber(grpid, "grpid", 40);
		byte bTik[] = BCDHelper.stringToBcd(tik, tik.length());
		if (bTik.length != 8 && bTik.length != 16){
			throw new Exception("tikvalue length error，must be 8 or 16");
		}
		byte bKsn[] = BCDHelper.stringToBcd(ksn, ksn.length());
		
		PedKcvInfo kcvInfo = new PedKcvInfo();
		kcvInfo.checkMode = 0;
		kcvInfo.checkBuf = new byte[5];

		byte[] ipek = DukptBDK2IPEK(bTik, bKsn);
		if(ipek == null) {
			return false;
		}
		LogUtil.si(getClass(), "ipek len:"+ipek.length);
		LogUtil.si(getClass(), "Don't check KCV");
		int iRet = mPosSecManager.PedWriteTIK(grpid, 0, ipek.length, ipek, bKsn, kcvInfo);
		LogUtil.si(getClass(), "ret = "+iRet);
		return iRet == 0 ? true : false;
	}
	
	private byte[] DukptBDK2IPEK(byte[] bdk, byte[] ksn) throws Exception {
		byte bTempMask[] = BCDHelper.StrToBCD("C0C0C0C000000000C0C0C0C000000000");
		byte bKsnMask[] = BCDHelper.StrToBCD("FFFFFFFFFFFFFFE0");
		byte bIV[] = BCDHelper.StrToBCD("0000000000000000");
		PosByteArray tIPEK1 = new PosByteArray();
		PosByteArray tIPEK2 = new PosByteArray();
		byte ipek[] = new byte[16];
		
		if (ksn.length < 8){
			throw new Exception("ksn length error，must > 8");
		}
		
		if (bdk.length != 8 && bdk.length != 16){
			throw new Exception("tikvalue length error，must be 8 or 16");
		}
		
		byte tkDeviceVedor[] = new byte[16];
		for (int i = 0; i < 8; i++)
		{
			tkDeviceVedor[i] = (byte) (bKsnMask[i] & ksn[i]);
		}
		LogUtil.si(getClass(), "tempKsn:"+BCDHelper.bcdToString(tkDeviceVedor, 0, tkDeviceVedor.length));
		
		byte bTempSessionKey[] = new byte[16];
		for (int i = 0; i < bdk.length; i++)
		{
			bTempSessionKey[i] = (byte) (bdk[i] ^ bTempMask[i]);
		}
		LogUtil.si(getClass(), "tempBdk computed");
		int ret = mPosSecManager.PedCalcDesEx(3, bdk, tkDeviceVedor, bIV, tIPEK1);
		LogUtil.si(getClass(), "ret:"+ret);
		if (ret != 0) {
			return null;
		}
		LogUtil.si(getClass(), "ipek1 len:"+tIPEK1.len);
		mPosSecManager.PedCalcDesEx(3, bTempSessionKey, tkDeviceVedor, bIV, tIPEK2);
		LogUtil.si(getClass(), "ret:"+ret);
		if (ret != 0) {
			return null;
		}
		LogUtil.si(getClass(), "ipek2 len:"+tIPEK2.len);
		if (tIPEK2.len >= 8 && tIPEK1.len>=8){
			System.arraycopy(tIPEK1.buffer, 0, ipek, 0, 8);
			System.arraycopy(tIPEK2.buffer, 0, ipek, 8, 8);
		}else{
			return null;
		}
		LogUtil.si(getClass(), "outData len:"+ipek.length);
		return ipek;
	}
	
	@JavascriptInterface
	public void inputOnlinePinDukpt(int grpid, int fmt,int timeout, String panBlock, byte[] lenLimit) throws Exception {
		LogUtil.si(getClass(), "进入inputOnlinePinDukpt");
		LogUtil.si(getClass(), "grpid "+grpid);
		LogUtil.si(getClass(), "fmt "+fmt);
		LogUtil.si(getClass(), "timeout "+timeout);
		LogUtil.si(getClass(), "panBlock "+panBlock);
		validateNull(lenLimit, "lenLimit");
		ListenerLock = false;
		isDukptKey = true;
		LogUtil.si(getClass(), "lenLimit "+BCDHelper.bcdToString(lenLimit, 0, lenLimit.length));
		mPosSecManager.registerListener(pinEventListener);
		String len = "";
		for(int i = 0; i< lenLimit.length; i++) {
			len += lenLimit[i];
			if(i < lenLimit.length -1 ) {
				len +=',';
			}
		}
		String tmp = panBlock;
		if(tmp == null) {
			tmp = "0000000000000000";
		} else if(tmp.length()<13) {
			String fmt0 = String.format("%%0%dd", 16 - tmp.length());
			String zero = String.format(fmt0,0);
			tmp = zero + tmp;
		}
		tmp = tmp.substring(tmp.length() -13, tmp.length()-1);
		byte[] panblock = new byte[24];
	    int  padlen = 16 - tmp.length();
	    for (int i = 0; i < padlen; i++) {
	    	tmp = "0" + tmp;
	    }
	    System.arraycopy( tmp.getBytes(), 0 ,panblock, 0, 16);
	    byte[] session = new byte[8];
	    System.arraycopy( session, 0 ,panblock, 16, 8);
	    int iRet = mPosSecManager.PedGetPinBlock(2, grpid, fmt, timeout*1000, panblock, len);
		LogUtil.si(getClass(), "PedGetPinBlock iRet = "+iRet);
	}
	
	@JavascriptInterface
	public int calMacForDukpt(int grpid, int macBlock, byte[] dataIn, PosByteArray macOut, PosByteArray ksnOut) {
		LogUtil.si(getClass(), "进入calMacForDukpt:"+BCDHelper.bcdToString(dataIn, 0, dataIn.length));
		return mPosSecManager.PedGetMacDukpt(grpid, macBlock, dataIn, macOut, ksnOut);
	}
	
	@JavascriptInterface
	public int calDesForDukpt(int grpid, int desBlock, byte[] iv, int mode, byte[] dataIn, PosByteArray dataOut, PosByteArray ksnOut) {
		LogUtil.si(getClass(), "进入calDesForDukpt:"+BCDHelper.bcdToString(dataIn, 0, dataIn.length));
		byte[] tmp = iv;
		if(iv == null) {
			tmp = new byte[16];
		}
		return mPosSecManager.PedDukptDes(grpid,desBlock, tmp, mode, dataIn, ksnOut, dataOut);
	}
	
	@JavascriptInterface
	public int getKsnForNextTime(int grpid,PosByteArray ksnOut) {
		LogUtil.si(getClass(), "进入getKsnForNextTime");
		return mPosSecManager.PedGetDukptKsn(grpid, ksnOut);
	}
	@JavascriptInterface
	public int IncreaseKsn(int grpid) {
		LogUtil.si(getClass(), "进入IncreaseKsn");
		return mPosSecManager.PedDukptIncreaseKsn(grpid);
	}
	
	@JavascriptInterface
	public void setPinpadBeep(boolean isBeep){
		beep = isBeep;
	}
	@JavascriptInterface
	public void setPinpadClickBeepAssert(String beepAssert) throws IOException{
		FileOperate.copyFileToSD(androidContext, beepAssert, "/sdcard/pinpadService/raw/", "beep.wav");
		File keyBoardMp3 = new File("/sdcard/pinpadService/raw/beep.wav");
		LogUtil.si(getClass(), "Click文件是否存在"+ keyBoardMp3.exists());
		LogUtil.si(getClass(), "Is it The Click file exists "+ keyBoardMp3.exists());
	}
	@JavascriptInterface
	public void setPinpadVoiceAssert(String voice) throws IOException{
		FileOperate.copyFileToSD(androidContext, voice, "/sdcard/pinpadService/raw/", "voice.wav");
		File voiceMp3 = new File("/sdcard/pinpadService/raw/voice.wav");
		LogUtil.si(getClass(), "Click文件是否存在"+ voiceMp3.exists());
		LogUtil.si(getClass(), "Is it The Click file exists "+ voiceMp3.exists());
	}
	@JavascriptInterface
	public void GenerateRsaKeyPair(int keyIdx) throws Exception {	
		validateMinNumber(keyIdx, "rsa index", 0);
		validateMaxNumber(keyIdx, "rsa index", 20);
	    KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
	    SecureRandom random = new SecureRandom();
	    keygen.initialize(2048, random);
	    KeyPair keyPair = keygen.genKeyPair();
	    byte[] rsapubKey = keyPair.getPublic().getEncoded();
	    byte[] rsaPriKey = keyPair.getPrivate().getEncoded();
	    
	    LogUtil.si(getClass(), "rsa publickey format:"+keyPair.getPublic().getFormat()+" alg:"+keyPair.getPublic().getAlgorithm());
	    LogUtil.si(getClass(), "rsa privatekey format:"+keyPair.getPrivate().getFormat()+" alg:"+keyPair.getPrivate().getAlgorithm());
	    LogUtil.si(getClass(), "generate rsa publickey:"+BCDHelper.bcdToString(rsapubKey, 0, rsapubKey.length));
	    // key use 18 holds the private key, 17 the public key
	    KeyTools.SaveKey(keyIdx, 18, rsaPriKey);
	    KeyTools.SaveKey(keyIdx, 17, rsapubKey);
	}
	@JavascriptInterface
	public void removeRSAKey(int keyIdx) throws Exception{
		validateMinNumber(keyIdx, "rsa index", 0);
		validateMaxNumber(keyIdx, "rsa index", 20);
		KeyTools.DeleteKey(keyIdx, 18);
		KeyTools.DeleteKey(keyIdx, 17);
	}

	@JavascriptInterface
	public boolean storeCertificate(int certIndex, byte[] cert) throws Exception{
		validateMinNumber(certIndex, "certIndex", 0);
		validateMaxNumber(certIndex, "certIndex", 20);
		validateNull(cert, "certData");
		return KeyTools.SaveKey(certIndex, 19, cert);
	}
	
	@JavascriptInterface
	public byte[] getCertificate(int certIndex) throws Exception{
		validateMinNumber(certIndex, "certIndex", 0);
		validateMaxNumber(certIndex, "certIndex", 20);
		byte[] data = KeyTools.GetKeyBytes(certIndex, 19);
		return data;
	}
	@JavascriptInterface
	public byte[] getRsaPublicKey(int rsaIndex){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			byte[] key = KeyTools.GetKeyBytes(rsaIndex, 17);
			return key;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private PublicKey getPublicKey(byte[] key) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
        PublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return publicKey;
    }
	private PrivateKey getPrivateKey(byte[] key) {
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
        PrivateKey privateKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return privateKey;
    }
	@JavascriptInterface
	public void setRsaAlgPaddingMode(String AlgPadding) throws Exception{
		validateNull(AlgPadding, "alg and padding mode");
		AlgPaddingMode = AlgPadding;
	}
	@JavascriptInterface
	public byte[] encrypByRsaPub(int rsaIndex,byte[] srcData){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			return encryptByRSA(getPublicKey(KeyTools.GetKeyBytes(rsaIndex, 17)), srcData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@JavascriptInterface
	public byte[] encrypByRsaPri(int rsaIndex,byte[] srcData){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			return encryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(rsaIndex, 18)), srcData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@JavascriptInterface
	public byte[] decryptByRsaPub(int rsaIndex,byte[] srcData){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			return decryptByRSA(getPublicKey(KeyTools.GetKeyBytes(rsaIndex, 17)), srcData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@JavascriptInterface
	public byte[] decryptByRsaPri(int rsaIndex,byte[] srcData){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			return decryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(rsaIndex, 18)), srcData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";
    private byte[] encryptByRSA(Key key, byte[] plainBytes) {
        byte[] encryptBytes = null;
        if (key != null && plainBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance(AlgPaddingMode);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                encryptBytes = cipher.doFinal(plainBytes,0,plainBytes.length);
                String tmp1 = PosUtils.bytesToHexString(encryptBytes);
                LogUtil.si(PinpadBinder.class, "encryptByRSA: encryptBytes: " + tmp1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return encryptBytes;
        }
        LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        return null;
    }

    private byte[] decryptByRSA(Key key, byte[] encryptBytes) {
        byte[] decryptedBytes = null;
        if (key != null && encryptBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance(AlgPaddingMode);
                cipher.init(Cipher.DECRYPT_MODE, key);
                decryptedBytes = cipher.doFinal(encryptBytes,0,encryptBytes.length);
                String tmp = PosUtils.bytesToHexString(encryptBytes);
                LogUtil.si(PinpadBinder.class, "decryptByRSA: " + "encryptBytes: " + tmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return decryptedBytes;
        }
        LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        return null;
    }

	@JavascriptInterface
	public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedIpek, int area) throws Exception {
		LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
		LogUtil.si(getClass(), "rsaIndex="+rsaIndex+ " encryptedData="+BCDHelper.bcdToString(encryptedIpek, 0, encryptedIpek.length)+ " area="+area);
		validateMinNumber(rsaIndex, "rsa index", 0);
		validateMinNumber(area, "area", 0);
		validateNull(encryptedIpek, "encryptedData");
		byte[] decData = decryptByRsaPri(rsaIndex, encryptedIpek);
		validateNull(decData, "decryptByRsaPri data");
		LogUtil.si(getClass(), "decData len="+decData.length);
		return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData, 0, decData.length));
	}
	@JavascriptInterface
	public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedIpek, int area, int decryptedIndexStart, int decryptedIndexEnd) throws Exception {
		LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
		LogUtil.si(getClass(), "rsaIndex="+rsaIndex+ " encryptedData="+BCDHelper.bcdToString(encryptedIpek, 0, encryptedIpek.length)+ " area="+area+
				" decryptedIndexStart="+decryptedIndexStart+" decryptedIndexEnd="+decryptedIndexEnd);
		validateMinNumber(rsaIndex, "rsa index", 0);
		validateMinNumber(area, "area", 0);
		validateNull(encryptedIpek, "encryptedData");
		validateMinNumber(decryptedIndexStart, "decryptedIndexStart", 0);
		validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", 0);
		validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", decryptedIndexStart);
		byte[] tmp = decryptByRsaPri(rsaIndex, encryptedIpek);
		validateNull(tmp, "decryptByRsaPri data");
		LogUtil.si(getClass(), "tmp len="+tmp.length);
		validateMaxNumber(decryptedIndexEnd, "decryptedIndexEnd", tmp.length);
		int length = decryptedIndexEnd-decryptedIndexStart;
		byte[] decData = new byte[length];
		System.arraycopy(tmp, decryptedIndexStart, decData, 0, length);
		LogUtil.si(getClass(), "decData len="+length);
		return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData, 0, decData.length));
	}

	private byte[] mac(String data, int index) throws Exception {
		if(data.length() % 2 != 0) {
			LogUtil.si(getClass(), "传入计算mac的数据长度为 "+data.length()+ "非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is "+data.length()+ "noninteger，need to be complemented");
			data = data + '0';
		}
		return mac(BCDHelper.stringToBcd(data, data.length()), index);
	}

	private byte[] mac(byte[] data, int index) throws Exception {
		// XOR all 8-byte blocks together, the last block zero-padded
		int blockCount = (data.length + 7) / 8;
		byte[] xorResult = null;
		int offset = 0;
		for (int k = 0; k < blockCount; k++) {
			byte[] block = new byte[8];
			if (k != blockCount - 1) {
				System.arraycopy(data, offset, block, 0, 8);
				offset += 8;
			} else {
				System.arraycopy(data, offset, block, 0, data.length - offset);
			}
			if (k != 0) {
				xorResult = PSAM.XOR(xorResult, block);
			} else {
				xorResult = block;
			}
		}
		LogUtil.si(getClass(), "TM2--edate:"+PSAM.bytes2HexString(xorResult));
		// hex text of the XOR result, encrypted in two 8-byte halves
		byte[] hexBytes = PSAM.bytes2HexString(PSAM.subByte(xorResult, xorResult.length - 8, xorResult.length)).getBytes();
		LogUtil.si(getClass(), "TM2:"+PSAM.bytes2HexString(hexBytes));
		String firstHalf = PSAM.bytes2HexString(PSAM.subByte(hexBytes, 0, 8));
		LogUtil.si(getClass(), "TM3:"+firstHalf);
		LogUtil.si(getClass(), "encryptDataByindex:[index] = "+index+" [data] = "+firstHalf);
		String encFirst = encryptDataByindex(index, firstHalf);
		LogUtil.si(getClass(), "TM4--das:"+encFirst);
		byte[] encFirstBytes = PSAM.hexString2Bytes(encFirst);
		LogUtil.si(getClass(), "TM4:"+PSAM.bytes2HexString(encFirstBytes));
		String result = encryptDataByindex(index, PSAM.bytes2HexString(PSAM.XOR(encFirstBytes, PSAM.subByte(hexBytes, 8, 16))));
		LogUtil.si(getClass(), "TM5:"+result);
		return PSAM.subByte(result.getBytes(), 0, 8);
	}

	private byte[] macSM4(String data, int index) throws Exception {
		if(data.length() % 2 != 0) {
			LogUtil.si(getClass(), "传入计算macSM4的数据长度为 "+data.length()+ "非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of macSM4 is "+data.length()+ "noninteger，need to be complemented");
			data = data + '0';
		}
		return macSM4(BCDHelper.stringToBcd(data, data.length()), index);
	}

}
