/*
 * Wraps native SM2 verify, sign, encrypt and decrypt, checking arguments first and returning codes
 * from 11 upward for null, short or negative inputs before any native call. Exceptions from the
 * native side are caught and reported as -1. Encryption and decryption can optionally swap the
 * last two ciphertext parts, and SM4 is delegated to MathsApi.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.trans.api.jni.JFun;
import com.ex.utils.ByteUtils;

public class SmApi {
	
	public static final String TAG = "SmApi";
	
	private static final int SMSLOT_NULL = 0XFF;

	private static final int SMSLOT_INBOARD = 0XFE;
	
	/**
	 * Returns 11 for a null array, 12 or 13 when the signature or public key is under 64 bytes,
	 * and 15 for a negative length. Otherwise it returns the native result, or -1 if the call
	 * throws. Only the first 64 key bytes are passed.
	 */
	public static int SM2Verify_Api(byte pbSignature[], byte pbPublicKey[], byte pbData[], int nDataLen) {
		if(( pbSignature == null ) || (pbPublicKey == null) || ( pbData == null))
			return 11;
		
		int nRet = -1;
		try{	
			if(pbSignature.length < 64)
				return 12;
			if(pbPublicKey.length < 64)
				return 13;
			if(nDataLen < 0)
				return 15;

        		nRet = JFun.sm2_verify(pbData, nDataLen, pbPublicKey,64, pbSignature);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return nRet;
	}

	/**
	 * Applies the same checks as verify, with a 32-byte minimum for the private key; returns 0
	 * once sm2_sign completes and -1 if it throws.
	 */
	public static int Sm2Sign_Api(byte pbPrivateKey[], byte pbSignature[], byte pbData[], int nDataLen) {

		try{
			if( pbPrivateKey == null || pbSignature == null || pbData == null)
				return 11;
		
			if(pbPrivateKey.length < 32)
				return 12;
			if(pbSignature.length < 64)
				return 13;
			if(nDataLen < 0)
				return 14;

        		JFun.sm2_sign(pbData, nDataLen, pbPrivateKey, pbSignature, new byte[4]);
		}
		catch(Exception e){
			e.printStackTrace();
			return (-1);
		}

		return 0;
	}


	public static int Sm4_Api(byte pbyDataBuf[], int nDataLen, byte pbySM4Key[], byte pbyOutBuf[], int mode) {
		return MathsApi.Sm4Calc_Api(pbyDataBuf, nDataLen, pbySM4Key, pbyOutBuf, mode);
	}

	public static int sm2Encrypt_Api(boolean bflag, byte[] data, int datalen, byte[] pbPublicKey,
			byte[] outBuffer, byte[] outLen) {
		if(( data == null ) || (pbPublicKey == null) || ( outBuffer == null ) || (outLen == null) )
			return 11;
		
		try{	
			if(pbPublicKey.length < 64)
				return 12;
			if(outBuffer.length < (datalen + 96))
				return 13;
			if(datalen < 0)
				return 14;
			
			int nRet1;
			// The native output goes to a scratch buffer of datalen+96 bytes, and outLen carries
			// back its length, which is decoded below.
			byte[] ppEncryptCT = new byte[datalen + 96];
		
	        nRet1 = JFun.sm2_encrypt(data, datalen, pbPublicKey,ppEncryptCT,outLen);
	        if(nRet1==0){
	        	int ldatalen = ByteArrayCodec.lArry2int(outLen);
	        	// bflag: reorder C1C2C3 output to C1C3C2
	        	if(bflag){
	        		// With a reported length of 112, bytes 0–63 stay in place, bytes 80–111 move
	        		// to 64–95 and bytes 64–79 follow at 96–111.
	        		ByteUtils.memcpy(outBuffer, 0, ppEncryptCT, 0, 64);
	        		ByteUtils.memcpy(outBuffer, 64, ppEncryptCT, ldatalen-32, 32);
	        		ByteUtils.memcpy(outBuffer, 96, ppEncryptCT, 64, ldatalen - 96);
	        	}else{
	        		ByteUtils.memcpy(outBuffer,ppEncryptCT, ldatalen);
	        	}
	        }
	        return nRet1;
        }
		catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		
	}

	public static int sm2Decrypt_Api(boolean bflag, byte[] data, int datalen, byte[] pbPrivateKey,
			byte[] plainBuffer, byte[] plainLen) {
		if(( data == null ) || (pbPrivateKey == null) || ( plainBuffer == null ) || (plainLen == null) )
			return 11;
		
		try{	
			if(pbPrivateKey.length < 32)
				return 12;
			// plainBuffer must hold datalen-96 bytes, matching the 96 extra bytes on the encrypt
			// side: 112 bytes in need 16 out.
			if(plainBuffer.length < (datalen - 96))
				return 13;
			if(datalen < 0)
				return 14;
			
			int result;
			byte[] pbEncryptCT = new byte[datalen];
			
			// bflag: input is C1C3C2, restore C1C2C3 for the native call
			if(bflag){
		    		// Reverses the encrypt reordering: for 112 bytes, input 64–95 moves to 80–111
		    		// and input 96–111 moves to 64–79.
		    		ByteUtils.memcpy(pbEncryptCT, 0, data, 0, 64);
		    		ByteUtils.memcpy(pbEncryptCT, datalen - 32, data, 64, 32);
		    		ByteUtils.memcpy(pbEncryptCT, 64, data, 96, datalen - 96);
			}else{
				ByteUtils.memcpy(pbEncryptCT, 0, data, 0, datalen);
			}
	    	
			result = JFun.sm2_decrypt(pbEncryptCT, datalen, pbPrivateKey, plainBuffer, plainLen);
	        
	        return result;
		}
		catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}

}
