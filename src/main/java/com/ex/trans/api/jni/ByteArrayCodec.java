package com.ex.trans.api.jni;

/**
 *
 * 字节、字数组编解码转换类
 */
public class ByteArrayCodec {

   /**
    *
    *将四个字节编码成一个双字(低字节在前，高字节在后)
    *
    * @param byArray 保存双字的字节数组
    *
    * @return 返回编码结果
    */
    public static int lArry2int( byte[] byArray)//字节数组转双字
    {
        // Returns 0 when the array is null or shorter than four bytes, because the exception is
        // swallowed; a caller cannot tell that from a real zero. Example: {0x78,0x56,0x34,0x12}
        // gives 0x12345678.
        int value = 0;

        try
        {
            // Each byte is masked with 0xff before shifting; without it a negative byte
            // sign-extends and its high ones overwrite the higher bytes.
            value =
                    (
                          (byArray[0]&0xff)  //byArray[0]是有符号数，最高位为1转int为负数， 这里必须与0xff如此操作才是正常的
                                 | (((byArray[1])&0xff) << 8) //byArray[1]是有符号数，
                                 | (((byArray[2])&0xff) << 16) //&0xff的这种操作是把int高位的ff转为0
                                 | (((byArray[3])&0xff) << 24)
                    );
        }
        catch (Exception e) {
        }

        return value;
    }



    /**
     *
    *将双字拆成一个字节数组(低字节在前，高字节在后)
    *
    * @param byByte 保存双字的字节数组
    * @param dwValue 需编码的双字
    *
    */

    public static void int2lArry( byte[] byByte, int dwValue)
    {
        byte hight = (byte) dwValue;//int强转byte是取末尾8位
        try {
            // Writes little-endian: 0x12345678 gives {0x78,0x56,0x34,0x12}. A null or short array
            // stops at the failing index with no error, leaving the earlier bytes written.
            byByte[0] = (byte)dwValue ;//int强转byte是取末尾8位

            // Arithmetic shift keeps the sign, but only the low 8 bits are stored each time, so
            // negative values still encode correctly.
            dwValue = dwValue >> 8; //过来的值需要相应做下移位，如 byte2=(byte)(a >> 8)照样取8-16位
            byByte[1] = (byte)dwValue;

            dwValue = dwValue >> 8;//过来的值需要相应做下移位
            byByte[2] = (byte)dwValue;

            dwValue = dwValue >> 8;//过来的值需要相应做下移位
            byByte[3] = (byte)dwValue;
        }
        catch (Exception e) {
        }

    }

    /**
     *
    *将两个字节编码成一个单字(低字节在前，高字节在后)
    *
    * @param byArray 保存单字的字节数组
    *
    * @return 返回编码结果
    */
    public static short lArry2short( byte[] byArray) //字节数组转双字节，
    {
        short value = 0;

        try
        {
            // Both bytes are masked so a negative low byte does not fill the high half with ones;
            // {0x34,0x12} gives 0x1234, and a short or null array returns 0.
            value = (short)(((byArray[0])& 0xff )| (((byArray[1])&0xff) << 8) );
                         //byArray[1]是有符号数，这里必须与0xff如此操作才是正常的


        }
        catch (Exception e) {
        }

        return value;
    }

    /**
     *
    *将单字拆成一个字节数组(低字节在前，高字节在后)
    *
    * @param byByte 保存单字的字节数组
    * @param wValue 需编码的单字
    *
    */

    public static void short2lArry(byte[] byByte, short wValue)
    {
        try {
            byte hight = (byte) wValue;//强转byte是取末尾8位
            // Little-endian: 0x1234 gives {0x34,0x12}; a short or null array is ignored with no
            // error.
            byByte[0] = (byte)wValue ;//强转byte是取末尾8位

            wValue = (short)(wValue >> 8); //过来的值需要相应做下移位，如 byte2=(byte)(a >> 8)照样取8-16位
            byByte[1] = (byte)wValue;

        }
        catch (Exception e) {
        }

    }

    /**
     *
    * 获取指定字节数组长度
    * @param byBuff 目标字节数组
    *
    *
    * @return 返回字节数组长度
    */


    public static int sizeof(byte[] byBuff)
    {
        int nRc = 0;

        // A null array counts as length 0 instead of throwing.
        if (byBuff == null)
        {
            nRc = 0;
        }
        else
        {
            nRc = byBuff.length;
        }

        return nRc;
    }

    //将以U32方法存储的DWORD转化为4字节数组(高字节在前)
    public static int U32ToU8Arr(byte[] u8value, int  u32value)
    {
        // Big-endian, unlike int2lArry. Unsigned shifts take each byte, so values at or above
        // 2^31 (negative ints) encode the same as their unsigned bit pattern.
        // Always returns 0.
        u8value[0] = (byte)(u32value >>> 24);
        u8value[1] = (byte)(u32value >>> 16);
        u8value[2] = (byte)(u32value >>> 8);
        u8value[3] = (byte)(u32value%0x00000100);
        return 0;
    }

    // 将4字节数组以U32方式存储为一个DWORD
    public static int U8ArrToU32( byte[] u8Arr ) //需调用u8方法将字节解释成无符号数
    {
        // Big-endian inverse of U32ToU8Arr; u8 keeps each byte in 0..255 so no term goes negative.
        // An array shorter than four bytes throws.
        int i = u8(u8Arr[0]) * 0x01000000 + u8(u8Arr[1]) * 0x00010000
        + u8(u8Arr[2]) * 0x00000100 + u8(u8Arr[3]);

        return i;
    }

    //将以U16方法存储的WORD转化为2字节数组(高字节在前)
    public static int U16ToU8Arr(byte[] u8value, int  u16value)
    {
        // Big-endian: 0x1234 gives {0x12,0x34}; only the low 16 bits matter for non-negative
        // input. Always returns 0.
        u8value[0] = (byte)(u16value/0x00000100);
        u8value[1] = (byte)(u16value%0x00000100);
        return 0;
    }

    // 将字节解释成有符号的整数
    public static int s8(byte b)
    {
        int re = b;

        return re;
    }
    // 将有符号字节解释成无符号的整数
    public static int u8(byte b)
    {
        int re = b; //正数是补码，负数也是，只是符号位为1，且负数的内容对应相反数内容的取反加1
        if(re<0){
            // Maps -128..-1 to 128..255, the same as b & 0xff.
            re=re+256;
        }
        return re;
    }
}
