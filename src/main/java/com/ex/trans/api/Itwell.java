/*
 * Static helpers for BCD-to-ASCII conversion, date checks, turning cent amounts into "units.cents"
 * text, and setting or testing bits of a field bitmap whose field 1 is the high bit of byte 0. The
 * validators return 0 for acceptable input and 1 otherwise. Most buffer methods turn exceptions
 * into a status code or simply stop. No state is shared between methods, and several of them are
 * empty or return a fixed value.
 */
package com.ex.trans.api;

import com.ex.utils.ByteUtils;
import com.ex.utils.Log;
import com.ex.utils.StringUtils;

public class Itwell {

    public static void AssertPrint(byte[] file, int line, byte[] note) {
        return;
    }

    /**
     * Keeps the last two decimal digits, with the tens in the high nibble: 123 becomes 23, which
     * is stored as 0x23.
     */
    public static void U8ToBcd_ITWELL(byte[] dest, int val) {
        val %= 100;
        dest[0] = (byte) ((val / 10 << 4) + val % 10);
    }

    /**
     * bcd_size counts digits, not bytes, and each byte is read high nibble first. An odd count
     * takes the high nibble of one more byte, so {0x12, 0x30} with size 3 gives "123". No
     * terminator is written.
     */
    public static void FormBcdToAsc(byte[] asc, byte[] bcd, int bcd_size) {
        int i;
        int j;
        for (i = 0, j = 0; i < bcd_size / 2; ++i) {
            asc[j] = (byte) ((bcd[i] & 0xf0) >> 4);
            asc[j] = aabcd_to_asc(asc[j]);
            ++j;
            asc[j] = (byte) (bcd[i] & 0x0f);
            asc[j] = aabcd_to_asc(asc[j]);
            ++j;
        }
        if (bcd_size % 2 != 0) {
            asc[j] = (byte) ((bcd[i] & 0xf0) >> 4);
            asc[j] = aabcd_to_asc(asc[j]);
        }
    }

    /**
     * Adds '0' to the low nibble, so 0-9 give '0'-'9' and 10-15 give ':' through '?'.
     */
    public static byte aabcd_to_asc(byte AASC) {
        byte rel_ch;

        rel_ch = (byte) (AASC & 0x0f);
        rel_ch += 0x30;

        return rel_ch;
    }

    public static void PrintFormat(String fmt, byte[] buf, int buf_len) {
    }

    public static int IntToBcd(byte[] dest, int src, int len) {
        return MathsApi.LongToBcd_Api(dest, src, len);
    }

    /**
     * Checks ASCII YYYYMMDD in the first eight bytes, and the year matters only for February.
     * 20230229 fails because 2023 is not divisible by 4, while 20000229 passes because 2000 is
     * divisible by 400. A buffer shorter than eight bytes throws and yields 1.
     */
    public static int CheckDate(byte[] DateTime) {
        String temp;
        int iYear;
        int iMonth;
        int iDay;
        boolean leap = false;//闰年

        try {
            for (int i = 0; i < 8; ++i) {
                if (DateTime[i] < '0')
                    return 1;

                if (DateTime[i] > '9')
                    return 1;
            }

            temp = new String(DateTime, 0, 8);
            iYear = Integer.valueOf(temp.substring(0, 4));
            iMonth = Integer.valueOf(temp.substring(4, 6));
            iDay = Integer.valueOf(temp.substring(6, 8));

            if ((iMonth > 12) || (iMonth <= 0) || (iDay > 31) || (iDay <= 0))
                return 1;

            if (iMonth == 4 || iMonth == 6 || iMonth == 9 || iMonth == 11) {
                if (iDay == 31)
                    return 1;
            }

            if (iMonth == 2) {
                if (iYear % 400 == 0 || ((iYear % 4 == 0) && (iYear % 100 != 0))) {
                    leap = true;
                }
                if (leap != true && iDay > 28) {
                    return 1;
                } else if (leap == true && iDay > 29) {
                    return 1;
                }
            }
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }

    /**
     * After the digit test only the month in bytes 2-3 is range-checked, so any two-digit year
     * passes.
     */
    public static int CheckYYMM(byte[] YYMM) {
        int iMonth;

        try {
            for (int i = 0; i < 4; ++i) {
                if (YYMM[i] < '0')
                    return 1;

                if (YYMM[i] > '9')
                    return 1;
            }

            iMonth = Integer.valueOf(new String(YYMM, 2, 2));
            if ((iMonth > 12) || (iMonth <= 0)) {
                return 1;
            }
        } catch (Exception e) {
            return 1;
        }

        return 0;
    }

    /**
     * There is no digit pre-check here. A parse failure, or an array shorter than two bytes,
     * reaches the catch and returns 1, and the year is never examined.
     */
    public static int CheckMMYY(byte[] MMYY) {
        int iMonth;
        try {
            iMonth = Integer.valueOf((new String(MMYY)).substring(0, 2));
            if ((iMonth > 12) || (iMonth <= 0)) {
                return 1;
            }
        } catch (Exception e) {
            return 1;
        }

        return 0;
    }

    /**
     * amt is in cents: 12345 gives "RMB:123.45", or "-RMB:123.45" when minus is nonzero, followed
     * by a NUL. Failures are only logged.
     */
    public static void format_amt(byte[] const_buf, int amt, int minus) {
        try {
            String temp = (minus == 0) ? ("RMB:" + String.format("%d.%02d", amt / 100, amt - amt / 100 * 100)) : ("-RMB:" + String.format("%d.%02d", amt / 100, amt - amt / 100 * 100));
            ByteUtils.memcpy(const_buf, (temp + "\0").getBytes());
        } catch (Exception e) {
            Log.writeLog(e);
        }
    }

    public static void ModemParamDown(byte[] m_ParamSet, int len) {
    }

    //**********************************************************
//函数名称 : LongToDec
//输入参数 : InPut_Buff 输入值，结果写回该缓冲区
//返回值	: 结果长度，异常时 0
    private static int LongToDec(byte[] InPut_Buff) {
        // Formats a NUL-terminated cents string in place: "" gives "0.00", "5" gives "0.05", and
        // "12345" becomes "123.45" with a return of 6. The buffer needs room for one byte more
        // than the input, plus the terminator.
        try {
            int lTempLen;
            int lLen;
            byte[] sOther = new byte[16];
            ByteUtils.memset(sOther, 0, 16);
            ByteUtils.memcpy(sOther, "0.00", 4);
            sOther[4] = 0;
            lLen = ByteUtils.strlen(InPut_Buff);
            if (lLen == 0) {
                ByteUtils.memcpy(InPut_Buff, sOther, 4);
                InPut_Buff[4] = 0x00;
                return 4;
            } else if (lLen == 1) {
                sOther[3] = InPut_Buff[0];
                ByteUtils.memcpy(InPut_Buff, sOther, 4);
                InPut_Buff[4] = 0x00;
                return 4;
            } else if (lLen == 2) {
                sOther[2] = InPut_Buff[0];
                sOther[3] = InPut_Buff[1];
                ByteUtils.memcpy(InPut_Buff, sOther, 4);
                InPut_Buff[4] = 0x00;
                return 4;
            }

            lTempLen = lLen - 2;
            ByteUtils.memcpy(sOther, InPut_Buff, lTempLen);
            sOther[lTempLen] = 0x2E;        //"."

            ByteUtils.memcpy(sOther, lTempLen + 1, InPut_Buff, lTempLen, 2);
            sOther[lTempLen + 1 + 2] = 0x00;
            ByteUtils.memcpy(InPut_Buff, sOther, lTempLen + 1 + 2);
            InPut_Buff[lTempLen + 1 + 2] = 0x00;
            return lTempLen + 1 + 2;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Expands 12 BCD digits, skips the leading '0's and formats the rest with LongToDec, so
     * "000000012345" gives "123.45" and returns 6. All zeros give "0.00" and 4, and any exception
     * returns 0.
     */
    public static int ConvBcdAmount(byte[] OutPut_Buff, byte[] InPut_Buff) {
        try {
            int lLen;
            byte[] sOther = new byte[16];
            ByteUtils.memset(sOther, 0, 16);
            MathsApi.BcdToAsc_Api(sOther, InPut_Buff, 12);
            // This terminator lets ByteUtils.strlen inside LongToDec stop after the twelve digits.
            sOther[12] = 0x00;
            for (int i = 0; i < 12; i++) {
                if (sOther[i] != '0') {
                    byte[] byts = ByteUtils.subBytes(sOther, i);
                    lLen = LongToDec(byts);
                    ByteUtils.strcpy(OutPut_Buff, byts);
                    return lLen;
                }
            }
            ByteUtils.strcpy(OutPut_Buff, "0.00");
            return 4;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Field 2 sets 0x40 in ap[0] and field 9 sets 0x80 in ap[1]. An index past the end of the
     * array is swallowed by the empty catch.
     */
    public static void AddField(int FieldNo, byte[] ap) {
        int x;
        int y;
        int number = FieldNo - 1;
        try {
            y = number / 8;
            x = 128 >> (number % 8);
            ap[y] |= x;
        } catch (Exception e) {
        }
    }

    /**
     * Clears only the bit that AddField sets, and ignores out-of-range fields the same way.
     */
    public static void RemoveField(int FieldNo, byte[] ap) {
        int x;
        int y;
        //使用FieldNo表示实际的域序号 FieldNo 1 2 3 4......
        int number = FieldNo - 1;    //本地的域序号从0开始 number 0 1 2 3....
        try {
            y = number / 8;
            x = 128 >> (number % 8);
            x = ~x;
            ap[y] &= x;
        } catch (Exception e) {
        }
    }


    /**
     * Returns 0x80 when the bit is set and 0 otherwise, so callers must test for nonzero rather
     * than 1. For pos 10 it reads byte 1 shifted left by 1, which moves its 0x40 bit to 0x80.
     */
    public static int map_test(byte[] msgmap, int pos) {   //pos 1 ~ 128
        int number = pos - 1;
        try {
            int pByte = msgmap[(number) / 8];
            return (pByte << (number % 8) & 0x80);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * "12345" gives "123.45", while one or two digits are right-aligned into "0.00", so "7" gives
     * "0.07". Empty input writes "0.00" yet still returns -1. sDec starts zeroed, which supplies
     * the terminator.
     */
    public static int ConvertAmountFormat(byte[] OutPut_Buff, byte[] InPut_Buff, int lLen) {
        byte[] sDec = new byte[30];
        int iLen;
        try {
            iLen = ByteUtils.strlen(InPut_Buff);
            if (iLen <= 0) {
                ByteUtils.strcpy(OutPut_Buff, "0.00");
                return -1;
            }

            if (iLen <= 2) {
                ByteUtils.strcpy(sDec, "0.00");
                ByteUtils.memcpy(sDec, (4 - iLen), InPut_Buff, 0, iLen);
            } else {
                iLen = iLen - 2;
                ByteUtils.memcpy(sDec, InPut_Buff, iLen);
                sDec[iLen] = (byte) 0x2E;        //'.'
                ByteUtils.memcpy(sDec, iLen + 1, InPut_Buff, iLen, 2);
            }
            ByteUtils.strcpy(OutPut_Buff, sDec);

        } catch (Exception ignored) {
            return -1;
        }

        return 0;
    }

    /**
     * String.trim also strips trailing NUL bytes before parsing, and the parse drops leading
     * zeros, so "000012345" becomes "123.45". The text is written after the existing
     * NUL-terminated content of OutPut_Buff. Bad input is logged and returns -1.
     */
    public static int ConvertDisBalanceFormat(byte[] OutPut_Buff, byte[] InPut_Buff) {
        String temp;
        byte[] balance;
        try {
            temp = String.valueOf(Long.parseLong((new String(InPut_Buff)).trim()));
            if (temp.length() <= 2) temp = StringUtils.FillStr(temp, '0', 3);
            balance = (temp.substring(0, temp.length() - 2) + "." + temp.substring(temp.length() - 2)).getBytes();
            ByteUtils.memcpy(OutPut_Buff, ByteUtils.strlen(OutPut_Buff), balance, 0, balance.length);
        } catch (Exception e) {
            Log.writeLog(e);
            return -1;
        }
        return 0;
    }

    /**
     * Stops at stopchar, which is not copied, or after stopN bytes, and adds no terminator. The
     * count is checked after each copy, so a stopN of 0 still copies the first byte unless that
     * byte is stopchar.
     */
    public static void copyData(byte[] src, byte[] dest, int stopchar, int stopN) {
        try {
            int i = 0;
            while (true) {
                if (src[i] == stopchar) {
                    break;
                }
                dest[i] = src[i];
                i++;
                if (i >= stopN) {
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skips leading '0's but stops at index len-3 so that three digits remain, and a conpay of '1'
     * prefixes '-'. For len 12 and "000000012345", i stops at 7 and len becomes 10; then "123",
     * '.', "45" and a NUL give "123.45". All zeros give "0.00".
     */
    public static void FormatAMT(byte[] outBuff, byte[] amtBuff, int conpay, int len) {
        int k = 0;
        int i = 0;
        while (true) {
            try {
                if (i >= len - 3 || amtBuff[i] != '0') {
                    if (conpay == '1') {
                        k = 1;
                        outBuff[0] = (byte) '-';
                    }
                    len = len - 2;
                    ByteUtils.memcpy(outBuff, k, amtBuff, i, len - i);
                    outBuff[len - i + k] = (byte) '.';
                    outBuff[len - i + k + 1] = amtBuff[len];
                    outBuff[len - i + k + 2] = amtBuff[len + 1];
                    outBuff[len - i + k + 3] = 0;
                    return;
                }
                i++;
            } catch (Exception e) {
                return;
            }
        }

    }

    /**
     * Stub that always returns 0.
     */
    public static int RcvFileSysOrder() {
        return 0;
    }

    public static int ReadPosNo(byte[] PosNo) {
        return 1;
    }

    public static void ErrorPrompt(String sMessage, int iSleepTime) {
    }

    /**
     * Returns -2 for every code.
     */
    public static int ProFastKey_Api(int int_code) {
        return -2;
    }


    public static int DbgOut_Api(byte[] msg_flag, String file_name, int index, int line, int sap_len, byte[] sap) {
        return 0;
    }

    public static int DbgSet_Api(int flag) {
        return 0;
    }

    public static int CommPrintHex(byte[] prompt, byte[] buf, int len) {
        return 0;
    }

    /**
     * Maps a hex digit in either case to 0-15, so 'c' gives 12. Any other character gives 0, which
     * cannot be told apart from '0'.
     */
    public static int Hex2Bin(int Asc) {
        int i;
        if ((Asc >= '0') && (Asc <= '9')) {
            i = Asc - '0';
        } else {
            if ((Asc >= 'A') && (Asc <= 'F')) {
                i = Asc - 'A' + 10;
            } else {
                if ((Asc >= 'a') && (Asc <= 'f')) {
                    i = Asc - 'a' + 10;
                } else {
                    i = 0;
                }
            }
        }
        return (i);
    }

    public static void SetMagRecvTime(int time) {
    }

}
