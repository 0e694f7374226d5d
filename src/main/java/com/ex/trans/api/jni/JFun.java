/*
 * Declares the Java entry points into the native ExPinpadCore library and loads that library when
 * the class is first initialized. The static block loads the library first and then calls
 * InitJFun_jni, so the native methods become callable through this class once class initialization
 * has run. The declarations are grouped under comments for secure data, pin pad, runtime, card,
 * scanner, signature pad, image and system functions. Java passes ints by value, so any value that
 * must reach the caller travels in a byte[] parameter. Methods declared void have only those
 * arrays as output.
 */
package com.ex.trans.api.jni;

import android.util.Log;

/**
 * jni接口功能实现
 */
public class JFun
{
    static
    {
        try
        {
            // The library must be loaded before InitJFun_jni runs, because a native method cannot
            // be linked until its library is present.
            System.loadLibrary("ExPinpadCore");//加载Jni库

            //初始化jni接口
            InitJFun_jni();

         } catch (Exception ex) {
                // Exceptions caught here are printed and logged under the tag JFUN and are not
                // rethrown, so class initialization carries on.
                ex.printStackTrace();
                Log.d("JFUN","System.loadLibrary(ExPinpadCore) failed");
         }
    }

    // 接口服务初始化
    public static native void InitJFun_jni();

    /**
     * This method returns void, so the version can reach the caller only through the OutVersion
     * array that the caller allocates.
     */
    public static native void GetJFunVersion_jni(byte[] OutVersion);

	//--A 安全数据区--

    //储存文件，保存文件，如果已有文件，则更新
    public static native int SaveWholeFileEx_jni(
    		byte[] InFileName,
    		byte[] InFileBuf,
    		        int InBufLen);

    /**
     * This method takes an offset and a length into the named file, unlike SaveWholeFileEx_jni,
     * which takes only a buffer and its length. File names are passed as byte arrays rather than
     * Strings.
     */
    public static native int WriteFileEx_jni(byte[] InFileName,
                                             byte[] InFileBuf,
                                             int InOffset,
                                             int InBufLen);

    /**
     * OutRealLen is a byte array, so a length can be passed back alongside the int return value,
     * which an int parameter could not do.
     */
    public static native int ReadFileEx_jni(byte[] InFileName,
                                            byte[] OutFileBuf,
                                            int InBufLen,
                                            byte[] OutRealLen);

    public static native int ReNameFileEx_jni(byte[] InOldName, byte[] InNewName);

    public static native int DelFileEx_jni(byte[] InFileName);

    public static native int GetFileSizeEx_jni(byte[] InFileName);

    /**
     * The result leaves through OutCrc, separate from the int return value.
     */
    public static native int FileCRC32_jni(byte[] InData, int InLen, byte[] OutCrc);

    //安全数据区-密押 SM2签名算法
	public static native void sm2_sign(byte[] InSelfPriKey,
							   int InSelfPriKeyLen,
							   byte[] InDigestRawData,
							   byte[] OutSignEcRs,
							   byte[] OutSignEcRsLen);

	/**
	 * sm2_verify returns an int. sm2_sign above returns void and can hand results back only
	 * through OutSignEcRs and OutSignEcRsLen.
	 */
	public static native int sm2_verify(byte[] InPubKey,
							   int InPubKeyLen,
							   byte[] InDigestRawData,
							   int InDigestLen,
							   byte[] InSignEcRs);

	/**
	 * Both keys come back through arrays the caller allocates, because the method returns void.
	 */
	public static native void sm2_keygen(byte[] OutPriKey, byte[] OutPubKey);

	/**
	 * The output length is passed as the byte array OutLen, not as an int, so it can be returned
	 * alongside OutData. sm2_decrypt uses the same pattern.
	 */
	public static native int sm2_encrypt(byte[] InData,
							   int InLen,
							   byte[] InPubKey,
							   byte[] OutData,
							   byte[] OutLen);

	public static native int sm2_decrypt(byte[] InData,
							   int InLen,
							   byte[] InPriKey,
							   byte[] OutData,
							   byte[] OutLen);

	/**
	 * sm3 returns void, so OutDigest is its only output. sm3_e also returns an int.
	 */
	public static native void sm3(byte[] InData, int InLen, byte[] OutDigest);

	public static native int sm3_e(byte[] InUserId,
							   int InUserIdLen,
							   byte[] InPubKey,
							   byte[] InData,
							   int InLen,
							   byte[] OutDigest);

	public static native int Sm4Calc_jni(byte[] InData,
							   int InLen,
							   byte[] InKey,
							   byte[] OutData,
							   int InMode);
	//--B PP--

	public static native void PPPowerOn_jni();

	public static native void PPPowerOff_jni();

    public static native int         PPGetExpress_jni(
                        byte[] RamData);

	/**
	 * There are two output arrays and no input, so both OutVersion and OutInfo must be allocated
	 * by the caller before the call.
	 */
	public static native int         PPGetVersion_jni(byte[] OutVersion, byte[] OutInfo);

	public static native int         PPReadPinPadSn_jni(byte[] OutSn);

	public static native int         PPSavePinPadSn_jni(byte[] InSn);

	public static native void       PPScrCls_jni();

	public static native int         PPSetBaude_jni(int Baud);

	public static native int		PPWriteIcBcKey_jni(byte[] ExternAlgtippk,
												   int InAlgtippkLen, int ExternIcKekindex,
												   int InIcKekindex, int Externkeytype,
												   int Innidex, byte[] netSmIckSm4pkSm2pk);
    // 通讯密码键盘，输入密钥
    public static native int		PPWriteKey_jni(int iFlag,int wModeKey,
                    byte[] bKeyInfo,int iIndex,
                    int iLen, byte[]  bMsg );

    // 密钥下载包
    public static native int		PPWriteMKey_jni(int iFlag,int iKeyType,byte[] bMsg);

    public static native int		PPWriteWKey_jni(int iFlag,int iKeyType,int iLen,byte[] ExtenBuf);

	/**
	 * nCount is an array here and in PPGetPwd_jni and PPDes_jni, so it can carry a value back to
	 * the caller, while Timeout and clear are plain ints that only go in.
	 */
	public static native int         PPPreGetPwd_jni(byte[] pBuf,
							   int Timeout,
							   byte[] nCount,
							   int clear);
	
    //获取PIN
	public static native int 		PPGetPwd_jni(int iKeyIndex,
		   int iKey, int iLen, byte[] Pan, byte[] nCount, int clear);
	
	public static native int         PPDes_jni(int iKeyIndex,
							int nOperation,
							int nLen,
							byte[] pOut,
							int nSwapByte,
							byte[] nCount);
	
	public static native void       ScrClsEx_jni();
	public static native void       ScrDispEx_jni(int HorLoc,
							int VerLoc,
							byte[] LineStr,
							int strLen);
	public static native int  ScrDispSetEx_jni(int clear,
								   byte[] AddStr,
								   byte[] OutStr);
	public static native int  PPDisAmt_jni(byte[] InBuf,
				      int len);

	public static native int  CoveDispAmt(byte[] InAmt, byte[] OutDisp);
	
	public static native void       ScrBackLightEx_jni(int nState);
	public static native void       ScrFontSetEx_jni(int fmt);
	public static native void       ScrGrayEx_jni(int nGray);
    
	public static native void         ScrFrameSetColorEx_jni(int NumLine,
							int CharColor, int BackColor);
	public static native void       ScrClrLineEx_jni(int StartLine, int EndLine);

	public static native int         LedLightOnEx_jni(int nLed);
	public static native int         LedLightOffEx_jni(int nLed);
    
    //PP-密押 Sm2、Sm4-加密或解密
	public static native int		PPMac_jni(int iKeyIID,int wOperation,byte[] ExtenBuf,
    					                      int InLen,byte[] MACBuf,int OutLen);

    //-- C 运行

	public static native int		SslGenCSR_jni(byte[] GW_CaChainDer_derCacert_RootOut,
												 int GwDerLen,
												 long Gwcr_value,
												 int Gwcr_scalar,
												 byte[] Gwcr_base,
												 byte[] Gwcr_cro);

	//给json字符串生成PKCS7格式的签名
	public static native int		SslSignPKCS7_Api(byte[] GW_sign3d_DerData_Wan,
                                                 byte[] GW_sign3d_PlaneData_Wan,
                                                 int GwPlaneDatalen,
                                                 byte[] GW_sign3d_formatKey,
                                                 byte[] GW_sign3d_sha256Data);

    //解析PKCS7格式的签名
	public static native int		SslParsePKCS7_Api(byte[] DerData_wan,
                                                  int DerLen_wan);

	public static native int		SslSaveCertS_Api(byte[] InFileName);

    //D ICC接口类
	public static native int  IccInitEx_jni(int Slot,int Mode, byte[] Rstdate,byte[] Lendate);
    //功    能：IC 检测
    //名    称：IccDetect
    //输入参数：Slot 卡座
    //输出参数：无
    //返 回 值：0-成功，其它-失败
	public static native int  IccDetectEx_jni(int Slot);

	/**
	 * The method returns void, so the response can come back only through the ApduResp array.
	 * ApduSend and ApduResp in com.ex.trans.api.struct convert to and from such arrays.
	 */
	public static native void IccIsoCommandEx_jni(int Slot, byte[] ApduSend, byte[] ApduResp);

	public static native void IccPowerOffEx_jni(int Slot);
	
     //D1 PICC接口 
     // 功能:检寻非接触卡
     // CardType:卡类型
     // 0--A型卡、1--B型卡
	public static native int  PiccCheckEx_jni(int CardMode, byte[] CardType, byte[] Atq);

	public static native int  PiccOpenEx_jni();
	public static native int  PiccCloseEx_jni();
	public static native int  PiccRemoveEx_jni();
	/**
	 * This is the contactless counterpart of IccIsoCommandEx_jni, without a slot argument.
	 */
	public static native void PiccIsoCommandEx_jni(byte[] ApduSend, byte[] ApduResp);
	public static native int  PiccQPBOCBalanceEx_jni(byte[] OutBalance);
	public static native int  PiccQPBOCDetailEx_jni(byte[] OutDetail);
	public static native int  PiccQPBOCSaleEx_jni(int Amount, byte[] OutData);

    // D2 BC接口类
	public static native int         ScanOpenEx_jni();
    public static native int         ScanCloseEx_jni();

    //功    能：扫描获得扫描头数据接口函数，扫描头数据为ASCII码
    //名    称：BcGetData
    public static native int         ScanGetDataEx_jni(byte[] Data,int ScanMode);

    public static native void       ScanSetTypeEx_jni(int DevState);

    //SPAD 签名板
    public static native int         SPadOpenEx_jni(int Port, int Mode);
    public static native int         SPadCloseEx_jni();
    public static native int         SPadCalEx_jni();
    public static native int         SPadStatusEx_jni(byte[] Status, byte[] Info);
    public static native int         SPadMakeSignEx_jni(byte[] InCode, int InCodeLen, byte[] OutSign, int Timeout);

     //D6 Image类接口
    //功    能：电子签名时，黑白二值化修正
	public static native int         ImageLower_jni(byte[] srcBuf,byte[] dstBuf);

    public static native int         BmpTurn240To80_jni(byte[] srcBuf,byte[] dstBuf);

    public static native int         ToMakeBimap_jni(byte[] srcBuf,byte[] dstBuf);

    /**
     * Ints cannot be returned through parameters, so the encoded length comes back through the
     * dstLen array. JBIGMemDecode_jni does the same with dstLen, width and height.
     */
    public static native int         JBIGEncode_jni(byte[] srcBuf,int srcLen,byte[] dstBuf,byte[] dstLen);

    public static native int         JBIGMemDecode_jni(byte[] srcBuf,int srcLen,byte[] dstBuf,byte[] dstLen,byte[] width,byte[] height);

    //条形码识别(返回条码号 或错误)
    public static native int         ScanBcr128BmpEx_jni(byte[] srcBuf,byte[] dstBuf);

    //条形码识别(返回条码号 或错误)
    public static native int         ScanBcr39BmpEx_jni(byte[] srcBuf,byte[] dstBuf);

    /*E2 System
    功能：系统初始化。
    返回：
    0－成功
    1－电池电压低
   -1－操作失败
   其他－未定义
	*/
	public static native int SystemInit_jni(int type, byte[] minVol);

}
