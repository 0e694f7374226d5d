/*
 * Turns print content into printer dot data. Text is encoded as GB18030 bytes and handed to native
 * routines from the bw_printer_collecter library. Bitmaps are converted in Java into one bit per
 * pixel, in rows of 384 dots that take 48 bytes each. The static block tries to load the library
 * when the class loads and records in Property whether it succeeded. init reads the printer type
 * and may enlarge ONETIME.
 */
package com.tormerix.print;

import android.graphics.Bitmap;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.printService.PrintParams;
import com.tormerix.utils.BCDHelper;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import java.io.UnsupportedEncodingException;

public class DataCollecter {
    public static final int FONT_16x16 = 0;
    public static final int FONT_24x24 = 1;
    public static final int FONT_32x32 = 2;
    public static final int FONT_16x16_B = 10;
    public static final int FONT_24x24_B = 11;
    public static final int FONT_32x32_B = 12;
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    public static final int ZOOM_1X1 = 0;
    public static final int ZOOM_1X2 = 1;
    public static final int ZOOM_2X1 = 2;
    public static final int ZOOM_2X2 = 3;
    public static final int ZOOM_3X2 = 4;
    public static final int ZOOM_4X3 = 5;

    public static final int ST = 0;
    public static final int FS = 1;
    public static final int KT = 2;
    /**
     * 384 / 8 = 48 bytes per printed row; getBmpPrintData uses this as its row stride.
     */
    public static final int ONELINE = 384 / 8; // 每行字节数
    public static final int ONEPIXS = 384; // 每行像素数

    static {
        // loadLibrary reports a missing library with an Error rather than an Exception, so
        // catching Throwable keeps the class loadable and the Java bitmap path usable.
        try {
            System.loadLibrary("bw_printer_collecter");
            LogUtil.si(DataVerify.class,LogUtil.LOG_PRINT, "存在bw_printer_collecter库");
            LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,"Existing bw_printer_collecter library");
            Property.getInstance().setPrintLibExist(true);
        } catch (Throwable e) {
            LogUtil.si(DataVerify.class,LogUtil.LOG_PRINT, "无bw_printer_collecter库");
            LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,"No bw_printer_collecter library");
            Property.getInstance().setPrintLibExist(false);
        }
    }

    /**
     * Mutable and shared by everything that reads it; its starting value is 20.
     */
    public static int ONETIME = 20;

    public static void init(){
        PosPrinterInfo info = new PosPrinterInfo();
        PosPrinter.getPrinterInfo(0, info);
        // Each call that sees type 5 multiplies the current value again, so 20 becomes 80, and a
        // second such call makes it 320.
        if(info.mType == 5) {
            // 底座打印机使用4k缓存
            ONETIME = ONETIME * 4;
            LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "底座打印机，使用4k缓存");
        }
    }

    //获取文本的打印点阵数据，文本按GB18030编码
    public static byte[] getTextPrintData(String str, PrintParams printParams){
        // Either argument being null gives null rather than an exception.
        if(str == null || printParams == null){
            return null;
        }
        byte[] contentDatas = null;
        try {
            contentDatas = str.getBytes("GB18030");
            LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "GBK字符数据为 " + BCDHelper.hex2DebugHexString(contentDatas, contentDatas.length));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogUtil.si(DataCollecter.class,LogUtil.LOG_PRINT, "准备获取TEXT数据！！！！");
        LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT,"Get ready to get the TEXT data！！！！");

        // Both native variants take the same arguments; the no-feed flag alone decides which one
        // runs.
        if(printParams.isNoFeed()){
            LogUtil.si(DataCollecter.class,LogUtil.LOG_PRINT, "NoFeed！！！！");
            return GetPrintDataByFontTypeNoFeed(printParams.getFormat(), contentDatas,contentDatas.length,printParams.getLinespace(),printParams.getAlign(),printParams.getZoom(), printParams.getFontType());
        }else{
            return GetPrintDataByFontType(printParams.getFormat(), contentDatas,contentDatas.length,printParams.getLinespace(),printParams.getAlign(),printParams.getZoom(), printParams.getFontType());
        }
    }

    //图片点阵数据，
    public static byte[] getBmpPrintData(Bitmap bitmap, PrintParams printParams){
        // Rows past the bitmap height stay zero, which prints as blank lines. For example, height
        // 100 with line space 8 gives 48 × 108 = 5184 bytes.
        byte[] bitmapDatas = new byte[ ONELINE * (bitmap.getHeight() + printParams.getLinespace())];
        // Columns past 384 are dropped, so a 500-pixel-wide bitmap keeps only its left 384 pixels.
        int pixwidth = Math.min(bitmap.getWidth(), ONEPIXS);
        int pixheight = bitmap.getHeight();
        LogUtil.si(DataCollecter.class,LogUtil.LOG_PRINT, "pixwidth " + pixwidth);
        LogUtil.si(DataCollecter.class,LogUtil.LOG_PRINT, "pixheight " + pixheight);
        // Rounds up to whole bytes; width 100 needs 13 bytes.
        int linewidth=(pixwidth+7)/8;
        LogUtil.si(DataCollecter.class,LogUtil.LOG_PRINT, "linewidth " + linewidth);
        int ldif = 0;

        // ldif is the byte offset of the image within each row; any align value other than 0, 1 or
        // 2 leaves it at 0, which is left alignment.
        switch (printParams.getAlign()) {
            case 0:
                //居左
                ldif = 0;
                break;

            case 1:
                //居中
                ldif = (ONELINE - linewidth)/2;
                break;

            case 2:
                //居右
                ldif = ONELINE - linewidth;
                break;

            default:
                break;
        }


        for (int y = 0; y < pixheight; y++) {
            for (int x = 0; x < pixwidth; x++) {
                int color = bitmap.getPixel(x, y);
                // Alpha is ignored, so a fully transparent pixel whose color bits are zero counts
                // as black.
                int red = (color & 0x00FF0000) >> 16;
                int green = (color & 0x0000FF00) >> 8;
                int blue = color & 0x000000FF;
                // Weighted gray level with weights 30, 59 and 11, then divided by 100. A pixel is
                // printed as black only when the result is 95 or less.
                int gray = red * 30 + green * 59 + blue * 11;
                gray = gray / 100;
                int value;
                // Pure red gives 7650 / 100 = 76 and prints black; mid gray at 128 gives 128 and
                // stays blank; white gives 255.
                if (gray >95) {
                    value = 0;
                } else {
                    value = 1;
                }
                // The leftmost pixel of each group of eight goes in the high bit. For example, x =
                // 10 falls in byte ldif + 1 at mask 0x20.
                int index = y * ONELINE + ldif + x / 8;
                bitmapDatas[index] = (byte) (bitmapDatas[index] | (value << (7 - x % 8)));
            }
        }
        return bitmapDatas;
    }
    /**
     * These natives need bw_printer_collecter to have loaded; otherwise each call throws
     * UnsatisfiedLinkError, and Property's flag records which case applies.
     */
    public static native byte[] GetPrintData(int type, byte[] contentDatas, int length, int linespace, int align, int ratio);

    public static native byte[] GetPrintDataByFontType(int type, byte[] contentDatas, int length, int linespace, int align, int ratio, int fontsize);

    public static native byte[] GetPrintDataByFontTypeNoFeed(int type, byte[] contentDatas, int length, int linespace, int align, int ratio, int fontsize);

    public static native byte[] GetBitmapPrintData(Bitmap bitmap, int linespace, int align);
}
