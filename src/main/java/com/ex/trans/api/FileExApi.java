package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.utils.CommonConvert;

public class FileExApi {
    /*
     *	功能：修改文件名
    	参数：szOldFileName :旧文件名
              szNewFileName :新文件名
    	返回值：
            0：成功
            -1：文件不存在
            小于 0：其他错误
     */
    public static int ReNameFileEx_Api(String szOldFileName, String szNewFileName)
    {
        return JFun.ReNameFileEx_jni(CommonConvert.StringToBytes(szOldFileName+""),
                CommonConvert.StringToBytes(szNewFileName+""));
    }

    /*
    *	功能：读取文件，要区分文件结尾，则只能读取部分文件
    	参数：
            szFileName : 文件名
            pnOffset : 从pnOffset到文件结尾(max:0x7fff)
            pnLen : 读取的长度(max:0xffff)
            pszBuf : 文件内容
    	返回值：
            0：成功
            -1：文件不存在
            小于 0：其他错误
    */
    public static int ReadFileEx_Api(String szFileName,byte[] pnOffset,int pnLen,byte[] pszBuf)
    {
        return JFun.ReadFileEx_jni(CommonConvert.StringToBytes(szFileName+""),pnOffset,pnLen,pszBuf);
    }

    /*
     *	功能：写文件
    	参数：
            szFileName : 文件名
    	返回值：
            0：成功
            小于0：其他错误
    */
    public static int WriteFileEx_Api(String szFileName,byte[] pnOffset,int pnCreateFlag,int pnLen)
    {
        return JFun.WriteFileEx_jni(CommonConvert.StringToBytes(szFileName+""),pnOffset,pnCreateFlag,pnLen);
    }

    /*
     *	功能：读取文件大小；
     参数：szFileName :文件名
     返回值：
     0：文件不存在
     大于0：文件长度
     */
    public static int GetFileSizeEx_Api(String szFileName)
    {
        return JFun.GetFileSizeEx_jni(CommonConvert.StringToBytes(szFileName+""));
    }

    /*
     *	功能：删除文件；
     参数：szFileName :文件名
     返回值：
     0：文件删除成功
     -1：文件不存在
     -2：其他错误
     */
    public static int DelFileEx_Api(String szFileName)
    {
        return JFun.DelFileEx_jni(CommonConvert.StringToBytes(szFileName+""));
    }

    /*
     *	功能：将整个文件内容保存为一个文件
     参数：
     szFileName :待保存文件名
     pSrcBuf ：源文件缓冲区
     nSize ：源文件长度
     返回值：
     0：文件保存成功
     */
    public static int SaveWholeFileEx_Api(String szFileName,byte[] pSrcBuf,int nSize)
    {
        return JFun.SaveWholeFileEx_jni(CommonConvert.StringToBytes(szFileName+""),pSrcBuf,nSize);
    }
}
