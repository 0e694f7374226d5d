/*
 * Drives a POS printer through the PosPrinter SDK and exposes it to a host through
 * @JavascriptInterface methods, with three typesetting routes chosen by printType. Route 0 writes
 * text and bitmaps straight into the device cache, or queues PosPrinter.PrintData in
 * list_printData when Property reports print optimization support. Route 1 hands lines and a
 * shared PrintParams to the PrintService singleton. Route 2 lays lines out in a PrinterLayout
 * view, renders it to a bitmap and sends the bytes as raw data. A job runs as cleanCache, then
 * addPrintLine for each line, then beginPrint; the deprecated print and printNoFeed instead parse
 * a JSON "spos" array on a worker thread. Device results come back through mPrintEventListener,
 * which maps them to error codes and forwards them via printerListener to the caller's
 * OnPrinterListener, and a broadcast receiver reopens printer 0 when the printer service
 * reconnects or reports ready.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.PrinterInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.models.AIDLPrintModel;
import com.tormerix.models.AIDLPrintTaskManager;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.printService.PrintJsonFactory;
import com.tormerix.printService.PrintParams;
import com.tormerix.printService.PrintService;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.SaveBitmap;
import com.tormerix.verify.DataVerify;
import com.tormerix.widgets.PrinterLayout;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseService, which supplies androidContext and the validate helpers used below; one
 * instance holds a single open PosPrinter handle and the state of one print job at a time.
 */
public class PrinterBinder extends BaseService{

    private static String TAG = "AIDLPrinterService";
    /**
     * The image branches overwrite this with the path of the bitmap they just saved, right after
     * SaveBitmap.saveBmp. The directory is written here while saveBmp only gets the file name, so
     * the two must stay in step if either changes.
     */
    private static String jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/sign/sign/jpg.bmp";//JPG图片地址
    /**
     * Replaced by print, printNoFeed, beginPrint and refreshCallBack; printerListener forwards
     * events only while this is non-null, so events that arrive with no callback set are dropped.
     */
    private OnPrinterListener printer_callback = null;
    /**
     * Cached description of the current printer, built lazily by getPrinterInfoForNow and
     * rewritten in place by selectPosPrinter; getPrinterInfo uses a local of the same name and
     * leaves this field alone.
     */
    private PrinterInfo mPrinterInfo = null;
    /**
     * Only route 1 reads these settings. addPrintLine and setParameters mutate this one object, so
     * a format or alignment set for one line stays in force for later lines until it is changed
     * again.
     */
    private PrintParams printParams = new PrintParams(1,0,10);//打印参数
    private SaveBitmap bitmapSaver = null;
    /**
     * Counts how many entries of the bitmaps array PrintModel has consumed in the current JSON
     * job; it is reset to 0 after each print or printNoFeed job and by cleanCache on route 0.
     */
    private int index = 0;//图片打印标记
    /**
     * Extra blank lines that print adds after its three fixed newlines; set by printBottomFeedLine
     * or setBottomFeedLine and kept across jobs until set again. printNoFeed ignores it.
     */
    private int feedlineNum = 0;
    /**
     * Holds the root object of the last JSON job; it is reassigned on each print or printNoFeed
     * call.
     */
    private JSONObject Jpaser =null;
    private String feedline = "";

    /**
     * Stays null when no printer was found at construction. Methods that pass it to validateNull
     * check it first; the rest, including setPrintStepEnable at the start of every JSON job, call
     * it directly.
     */
    private PosPrinter mPosPrinter = null;
    /**
     * Printer count from the last getNumberOfPrinters call made by the constructor or
     * getPrinterInfo; selectPosPrinter bounds its index against this stored value, not a fresh
     * count.
     */
    private int printerNum = 0;
    /**
     * Pixel height of the bitmap that beginPrint last rendered on route 2; cleanCache puts it back
     * to 0 and getPrintPixelHeight reports it.
     */
    private int printPixelheight = 0;
    /**
     * setPrintTypesettingType may store a different value from the one requested: asking for 1 on
     * a device without the print library gives 2.
     */
    private int printType = 2; //默认 0 旧方式； 1 springpower接口； 2 PrinterLayout
    /**
     * Route 0 batch used when print optimization is supported: addPrintLine appends one PrintData
     * per line and beginPrint sends the whole list. Only cleanCache on route 0 empties it, so
     * without that call a second job would resend the first job's lines.
     */
    private List<PosPrinter.PrintData> list_printData = new ArrayList<>();
    /** 错误码定义 */
    public static final int PRINTER_ERROR_NO_PAPER = -40002;	//打印机缺纸
    /**
     * Error codes handed to the caller's onError, like the one above and the ones below:
     * mPrintEventListener translates device status codes into them, and beginPrint uses the low
     * battery code for its own battery check.
     */
    public static final int PRINTER_ERROR_OVER_HEAT = -40003;	//打印机过热
    public static final int PRINTER_ERROR_OTHER = -40005;		//其他打印错误
    public static final int PRINTER_ERROR_LOW_BATTERY = -40006;	//手机电量过低
    public static final int PRINTER_ERROR_STATE = -40007;	//打印机状态异常

    /**
     * Built in the constructor and rebuilt lazily by every method that finds it null; cleanCache
     * empties its views and resets its spacing on route 2.
     */
    private PrinterLayout printerLayout;



    /**
     * 构造
     *
     * @param context Content
     */
    public PrinterBinder(Context context) {
        // Kept so PrinterLayout instances and FileOperate asset copies made later can use the same
        // context.
        this.androidContext = context;
        //初始化打印机
        if (mPosPrinter == null) {
            // Stored so selectPosPrinter can check its index against it later.
            printerNum = PosPrinter.getNumberOfPrinters();
            if (printerNum > 0) {
                if(LogUtil.LOG_PRINT) {
                    LogUtil.si(getClass(), "\u6253\u5370\u673a\u6570\u91cf\u4e3a:" + printerNum);
                    LogUtil.si(getClass(), "The number of printers is:" + printerNum);
                }
                PosPrinterInfo printerInfo = new PosPrinterInfo();
                // The info read here only feeds the log lines below; nothing from it is kept.
                PosPrinter.getPrinterInfo(0, printerInfo);
                if(printerInfo.mPixelX!=1048575) {
                    if(LogUtil.LOG_PRINT) {
                        LogUtil.si(getClass(), "\u83b7\u53d6\u6253\u5370\u673aX\u8f74\u50cf\u7d20\u70b9\u957f\u5ea6\u4e3a" + printerInfo.mPixelX);
                        LogUtil.si(getClass(), "Get the printer X axis pixel point length " + printerInfo.mPixelX);
                    }
                }
                // Printer 0 is the default; selectPosPrinter can swap it for another index later.
                mPosPrinter = PosPrinter.open(0);
            }else{
                if(LogUtil.LOG_PRINT){
                    LogUtil.se(getClass(), "\u65e0\u6253\u5370\u673a\uff01\u8bf7\u68c0\u67e5\u8bbe\u5907\uff01");
                    LogUtil.se(getClass(), "No printer!Please check the equipment!");
                }
            }
        }
        // Either of these two actions makes myReceiver reopen printer 0, so a restarted printer
        // service gets a fresh handle without rebuilding this object.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
        filter.addAction("com.pos.action.POS_PRINTER_READY");
        context.registerReceiver(myReceiver, filter);
        // Created up front so route 2, the starting printType, works even before any font or
        // line-space call.
        printerLayout = new PrinterLayout(context);
    }

    /***
     *
     * @Title getPrinterInfoForNow *
     * @Description getPrinterInfo
     * @return PrinterInfo
     */
    public PrinterInfo getPrinterInfoForNow() {
        // Built from printer 0 on the first call only; selectPosPrinter later rewrites this same
        // object, so subsequent calls reflect the selected printer rather than re-reading the
        // device.
        if(mPrinterInfo == null){
            mPrinterInfo = new PrinterInfo();
            PosPrinterInfo printerInfo = new PosPrinterInfo();
            PosPrinter.getPrinterInfo(0, printerInfo);
            mPrinterInfo.setType(printerInfo.mType);
            mPrinterInfo.setName(printerInfo.mName);
            mPrinterInfo.setMac(printerInfo.mAddress);
            mPrinterInfo.setId(0);
        }
        return mPrinterInfo;
    }

    /**
     * 获取主板上打印机数量
     *
     * @return
     */
    public int getPrinterNum() {
        // Reads the live count but, unlike getPrinterInfo, does not refresh printerNum.
        return PosPrinter.getNumberOfPrinters();
    }

    /**
     * 获取指定打印的打印信息
     *
     * @return
     */
    public List<PrinterInfo> getPrinterInfo() {
        PosPrinterInfo printerInfo = null;
        PrinterInfo mPrinterInfo = null;
        List<PrinterInfo> list = new ArrayList<PrinterInfo>();
        // Refreshes printerNum, the bound that selectPosPrinter checks against.
        printerNum = PosPrinter.getNumberOfPrinters();
        if (printerNum > 0) {
            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "getNumberOfPrinters numOfPrinter= " + printerNum);
            // One PrinterInfo per printer index, with the id set to that index, so the list
            // position and the id agree.
            for (int i = 0; i < printerNum; i++) {
                printerInfo = new PosPrinterInfo();
                mPrinterInfo = new PrinterInfo();
                PosPrinter.getPrinterInfo(i, printerInfo);

                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "i = " + i + ", info= " + printerInfo.toString());

                mPrinterInfo.setType(printerInfo.mType);
                mPrinterInfo.setName(printerInfo.mName);
                mPrinterInfo.setMac(printerInfo.mAddress);
                mPrinterInfo.setId(i);
                list.add(mPrinterInfo);
            }
            return list;
        } else {

            // With no printer the result is null, not an empty list, so callers must check for
            // null.
            return null;
        }
    }

    /**
     * 选择指定的POS 机打印机
     */
    public boolean selectPosPrinter(int index) {
        // Indexes past the last printer are rejected against the stored count. Example: printerNum
        // 2 lets 0 and 1 through and rejects 2; with printerNum 0 every index from 0 up is
        // rejected.
        if(index > printerNum - 1){
            LogUtil.se(getClass(),LogUtil.LOG_PRINT,"\u9009\u62e9\u6253\u5370\u673a\u7d22\u5f15\u6ea2\u51fa\uff0c\u8bbe\u5907\u6253\u5370\u673a\u6570\u76ee\u4e3a" + printerNum + "\u9009\u62e9\u7d22\u5f15\u4e0d\u80fd\u5927\u4e8e" + (printerNum - 1) + "\u9009\u62e9\u7d22\u5f15" + this.index);
            LogUtil.se(getClass(),LogUtil.LOG_PRINT,"Select printer index overflow\uff0cthe number of equipment printers is " + printerNum + "select the index cannot be greater than " + (printerNum - 1) + "choose the index "  + this.index);
            return false;
        }else{
            // The old handle is released before opening the new one, so only one handle is open
            // here at a time.
            if (mPosPrinter != null) {
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "release PosPrinter!");
                mPosPrinter.release();
                mPosPrinter = null;
            }
            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "selectPosPrinter [" + index + "]");
            // Opening can yield null; that case falls back to printer 0 below.
            mPosPrinter = PosPrinter.open(index);
            // 如果mPosPrinter为null，就选用默认打印机
            PosPrinterInfo printerInfo = new PosPrinterInfo();
            // Created here when getPrinterInfoForNow has not yet run, so the fields below always
            // have an object to write to.
            if (mPrinterInfo == null) {
                mPrinterInfo = new PrinterInfo();
            }
            if (mPosPrinter != null) {
                PosPrinter.getPrinterInfo(index, printerInfo);
                mPrinterInfo.setType(printerInfo.mType);
                mPrinterInfo.setName(printerInfo.mName);
                mPrinterInfo.setMac(printerInfo.mAddress);
                mPrinterInfo.setId(index);
            } else {
                // Fallback: printer 0 is opened again and the call reports false, while the info
                // fields are read for the requested index and the id is set to 0.
                mPosPrinter = PosPrinter.open(0);
                PosPrinter.getPrinterInfo(index, printerInfo);
                mPrinterInfo.setType(printerInfo.mType);
                mPrinterInfo.setName(printerInfo.mName);
                mPrinterInfo.setMac(printerInfo.mAddress);
                mPrinterInfo.setId(0);
                return false;
            }
        }
        return  true;
    }


    /**
     * 开启线程
     *
     * @param json_Parse
     * @param bitmaps
     * @param c
     */
    @Deprecated
    @JavascriptInterface
    public void print(String json_Parse, final Bitmap[] bitmaps, final OnPrinterListener c) throws Exception {
        // The job runs on its own thread, so this call returns before anything is printed;
        // progress and errors reach the caller only through the listener passed in.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the binder makes overlapping print and printNoFeed calls run one
                // after another, since both share the task list, the index and the device cache.
                synchronized (PrinterBinder.this) {
                    // Key-stroke stepping is switched off for the length of the job;
                    // mPrintEventListener switches it back on after an error or a finished print,
                    // and the JSON catch below does so on a parse failure.
                    setPrintStepEnable(false);
                    printer_callback = c;
                    try {
                        // Route 1 lets PrintJsonFactory turn the JSON and bitmaps into
                        // PrintService content using the shared printParams, then PrintService
                        // prints and reports to the callback itself.
                        if(printType == 1) {
                            PrintJsonFactory factory = new PrintJsonFactory(json_Parse, bitmaps);
                            factory.AddToPrintService(printParams);
                            PrintService.getInstance().print(printer_callback);
                        }else{
                            // The JSON must be an object with an "spos" array; a missing key or
                            // malformed text throws JSONException, handled at the end of the
                            // method.
                            Jpaser = new JSONObject(json_Parse);
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u83b7\u53d6\u6253\u5370\u5355\u5143\u6570\u636e------");
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Gets the print cell data------");
                            JSONArray jsArr = Jpaser.getJSONArray("spos");
                            for (int i = 0; i < jsArr.length(); i++) {
                                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u83b7\u53d6\u7b2c" + (i + 1) + "JSON\u6570\u636e");
                                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "Get the " + (i + 1) + " JSON data");
                                // Each array element becomes a model tagged with its position in
                                // the array, and is queued in AIDLPrintTaskManager.
                                AIDLPrintModel mAIDLPrintModel = new AIDLPrintModel((JSONObject) jsArr.opt(i), i);
                                AIDLPrintTaskManager.addTask(mAIDLPrintModel);
                            }
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u5f00\u59cb\u6253\u5370\u6570\u636e------");
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Start printing data------");
                            // Clearing first drops anything added to the device cache earlier, for
                            // example by addPrintLine, so only this JSON job is printed; the event
                            // listener is set again for this handle.
                            mPosPrinter.cleanCache();
                            mPosPrinter.setOnEventListener(mPrintEventListener);
                            for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
                                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u7ec4\u7ec7\u7b2c" + (i + 1) + "\u6761\u6253\u5370\u6570\u636e");
                                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "Organizing the " + (i + 1) + " print data");
                                // Models are added in array order, and image models consume the
                                // bitmaps array in that same order through index.
                                PrintModel(AIDLPrintTaskManager.getTask(i),bitmaps);
                            }
                            // Emptying the task list and resetting index lets the next job start
                            // from bitmaps[0] with no leftover tasks.
                            AIDLPrintTaskManager.clearTask();
                            index = 0;
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------onStart()------");
                            // onStart is sent once the cache is filled and before printing starts;
                            // completion arrives later through mPrintEventListener.
                            printerListener.onStart();
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u7ec4\u7ec7feedline------");
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Organization feedline------");
                            // Three newlines are always fed, plus feedlineNum more; for example,
                            // feedlineNum 2 gives five newlines after the content.
                            feedline = "\n\n\n";
                            for(int j=0;j<feedlineNum;j++){

                                feedline+="\n";
                            }

                            mPosPrinter.addTextToCurCache(feedline);
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Print()------");
                            // Starts printing what is cached; the outcome is reported
                            // asynchronously through mPrintEventListener.
                            mPosPrinter.print();
                        }
                    } catch (JSONException e) {
                        // Only JSON parse errors are caught: the task list is emptied and stepping
                        // re-enabled before the caller gets PRINTER_ERROR_OTHER, so the next job
                        // starts clean.
                        e.printStackTrace();
                        AIDLPrintTaskManager.clearTask();
                        setPrintStepEnable(true);
                        printerListener.onError(PRINTER_ERROR_OTHER, e.getMessage());
                    }
                }

            }
        }).start();
    }

    /**
     * 开启线程
     *
     * @param json_Parse
     * @param bitmaps
     * @param c
     */
    @Deprecated
    @JavascriptInterface
    public void printNoFeed(String json_Parse, final Bitmap[] bitmaps, final OnPrinterListener c) throws Exception {
        // Same flow as print, but the cache holds only the JSON content, with no trailing feed
        // lines and feedlineNum not used.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PrinterBinder.this) {
                    setPrintStepEnable(false);
                    printer_callback = c;
                    try {
                        if(printType == 1) {
                            PrintJsonFactory factory = new PrintJsonFactory(json_Parse, bitmaps);
                            factory.AddToPrintService(printParams);
                            PrintService.getInstance().print(printer_callback);
                        }else{
                            Jpaser = new JSONObject(json_Parse);
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u83b7\u53d6\u6253\u5370\u5355\u5143\u6570\u636e------");
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Gets the print cell data------");
                            JSONArray jsArr = Jpaser.getJSONArray("spos");
                            for (int i = 0; i < jsArr.length(); i++) {
                                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u83b7\u53d6\u7b2c" + (i + 1) + "JSON\u6570\u636e");
                                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "Get the " + (i + 1) + " JSON data");
                                AIDLPrintModel mAIDLPrintModel = new AIDLPrintModel((JSONObject) jsArr.opt(i), i);
                                AIDLPrintTaskManager.addTask(mAIDLPrintModel);
                            }
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u5f00\u59cb\u6253\u5370\u6570\u636e------");
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Start printing data------");
                            mPosPrinter.cleanCache();
                            mPosPrinter.setOnEventListener(mPrintEventListener);
                            for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
                                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u7ec4\u7ec7\u7b2c" + (i + 1) + "\u6761\u6253\u5370\u6570\u636e");
                                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "Organizing the " + (i + 1) + " print data");
                                PrintModel(AIDLPrintTaskManager.getTask(i),bitmaps);
                            }
                            // Resetting the queue and index here keeps the next job independent of
                            // this one, as in print.
                            AIDLPrintTaskManager.clearTask();
                            index = 0;
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------onStart()------");
                            printerListener.onStart();
                            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Print()------");
                            mPosPrinter.print();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AIDLPrintTaskManager.clearTask();
                        setPrintStepEnable(true);
                        printerListener.onError(PRINTER_ERROR_OTHER, e.getMessage());
                    }
                }

            }
        }).start();
    }


    /**
     * Stores the count used only by print's trailing feed; setBottomFeedLine below has the same
     * effect.
     */
    @Deprecated
    @JavascriptInterface
    public void printBottomFeedLine(int num) throws Exception {
        feedlineNum = num;
    }

    /**
     * Same effect as printBottomFeedLine.
     */
    @Deprecated
    @JavascriptInterface
    public void setBottomFeedLine(int num) throws Exception {
        feedlineNum = num;
    }

    /**
     * 将一条JSON打印任务加入打印机缓存
     *
     * @param dd
     * @param bitmaps
     */
    private void PrintModel(AIDLPrintModel dd, Bitmap[] bitmaps) {

        // Adds one JSON model to the device cache. The device parameters are fetched once and
        // changed per case, and setParameters is applied just before each add, so the text or
        // image is printed with the alignment and font chosen here. Content types are 1 text, 2
        // image from the bitmaps array, 3 and 4 bitmap file paths; in this JSON format positions
        // 5, 6 and 7 mean left, centre and right.
        PosPrinter.Parameters params = mPosPrinter.getParameters();// 获取设备参数
        PosPrintStateInfo printStateInfo = new PosPrintStateInfo();
        switch (dd.getContentType()) {
            case 1://print
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u589e\u52a0\u6587\u672c\u6253\u5370\u6570\u636e------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Add text print data------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u8bbe\u7f6e\u5b57\u4f53\u5927\u5c0f:" + dd.getSize());
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Set font size:" + dd.getSize());
                // The model's size is used as the font size, and 4/3 of it goes to verifyPrint
                // with integer division, for example 24 gives 32 and 20 gives 26.
                params.setFontSize(dd.getSize());
                DataVerify.getInstance().verifyPrint(dd.getSize() * 4/3);
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u589e\u52a0\u6587\u672c\u6253\u5370\u6570\u636e1------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Add text print data1------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u52a0\u7c97 = " + dd.getBold());
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "bold = " + dd.getBold());
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u659c\u4f53 = " + dd.getItalic());
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "italics= " + dd.getItalic());
                // Font effect codes follow the two flags: 3 bold and italic, 1 bold, 2 italic, 0
                // neither.
                if (dd.getBold() && dd.getItalic()) {
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u52a0\u7c97\u659c\u4f53 ");
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "Bold italic ");
                    params.setFontEffet(3);
                } else if (dd.getBold() && !dd.getItalic()) {
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u52a0\u7c97");
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "bold");
                    params.setFontEffet(1);
                } else if (dd.getItalic() && !dd.getBold()) {
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u659c\u4f53");
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "italic");
                    params.setFontEffet(2);
                } else {
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u6b63\u5e38");
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "normal");
                    params.setFontEffet(0);
                }
                // Positions 5, 6 and 7 map to device alignments 0, 1 and 2; any other value prints
                // the text left-aligned.
                switch (dd.getPosition()) {
                    case 5:// left
                        params.setPrintAlign(0);
                        mPosPrinter.setParameters(params);
                        mPosPrinter.addTextToCurCache(dd.getContent());
                        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "left");
                        break;
                    case 6:// center
                        params.setPrintAlign(1);
                        mPosPrinter.setParameters(params);
                        mPosPrinter.addTextToCurCache(dd.getContent());
                        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "center");
                        break;
                    case 7:// right
                        params.setPrintAlign(2);
                        mPosPrinter.setParameters(params);
                        mPosPrinter.addTextToCurCache(dd.getContent());
                        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "right");
                        break;

                    default:// left
                        params.setPrintAlign(0);
                        mPosPrinter.setParameters(params);
                        mPosPrinter.addTextToCurCache(dd.getContent());
                        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "left");
                        break;
                }
                break;
            case 2://print 打印图片
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u589e\u52a0JPG\u56fe\u7247\u6570\u636e------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Add JPG image data------");
                // An image model is used only while the array still has a non-null entry at index;
                // otherwise it adds nothing. index is advanced before use, so the first image is
                // saved as jpg1.bmp.
                if (bitmaps != null && index < bitmaps.length && bitmaps[index] != null) {
                    index++;
                    // Resized so its width is a multiple of 8; see getFixedBitmap.
                    Bitmap bp = getFixedBitmap(bitmaps[index - 1]);
                    int bpWidth = bp.getWidth();
                    DataVerify.getInstance().verifyPrint(bp.getHeight() * 4/3);
                    new SaveBitmap();
                    SaveBitmap.saveBmp(bp, "jpg" + index + ".bmp");
                    // Path of the file just written, handed to addBmpToCurCache below.
                    jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg" + index + ".bmp";
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u8def\u5f84:" + jpg_url + " \u5bbd\u5ea6\u4e3a:" + bpWidth);
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT, "path:" + jpg_url + " width is:" + bpWidth);
                    // getFixedBitmap returns a width that is a multiple of 8 for every input, so
                    // here the position alone decides: images with a position other than 5, 6 or 7
                    // are saved to file but never added to the cache.
                    if (bpWidth % 8 == 0) {
                        switch (dd.getPosition()) {
                            case 5:// left
                                params.setPrintAlign(0);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 6:// center
                                params.setPrintAlign(1);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 7:// right
                                params.setPrintAlign(2);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                        }
                    }
                }

                break;
            // The content is a bitmap file path passed to the device as is, and the size is its
            // width: only sizes that are multiples of 8 are added, so a size of 100 is skipped
            // while 96 is kept. The height goes to verifyPrint.
            case 3://print 打印一维码图片
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u589e\u52a0\u4e00\u7ef4\u7801\u56fe\u7247\u6570\u636e------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Add one-dimensional image data------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u8def\u5f84:" + dd.getContent() + " \u5bbd\u5ea6\u4e3a:" + dd.getSize());
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "path:" + dd.getContent() + " width is:" + dd.getSize());
                DataVerify.getInstance().verifyPrint(dd.getHeight() * 4/3);
                if (dd.getSize() % 8 == 0) {
                    switch (dd.getPosition()) {
                        case 5:// left
                            params.setPrintAlign(0);
                            mPosPrinter.setParameters(params);
                            mPosPrinter.addBmpToCurCache(dd.getContent());
                            break;
                        case 6:// center
                            params.setPrintAlign(1);
                            mPosPrinter.setParameters(params);
                            mPosPrinter.addBmpToCurCache(dd.getContent());
                            break;
                        case 7:// right
                            params.setPrintAlign(2);
                            mPosPrinter.setParameters(params);
                            mPosPrinter.addBmpToCurCache(dd.getContent());
                            break;
                    }
                }

                break;

            // Same handling as case 3, except that 4/3 of the size rather than the height goes to
            // verifyPrint.
            case 4://print 打印二维码图片
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------\u589e\u52a0\u4e8c\u7ef4\u7801\u56fe\u7247\u6570\u636e------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "-------Add two-dimensional image data------");
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u8def\u5f84:" + dd.getContent() + " \u5bbd\u5ea6\u4e3a:" + dd.getSize());
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "path:" + dd.getContent() + " width is:" + dd.getSize());
                DataVerify.getInstance().verifyPrint(dd.getSize() * 4/3);
                if (dd.getSize() % 8 == 0) {
                    switch (dd.getPosition()) {
                        case 5:// left
                            params.setPrintAlign(0);
                            mPosPrinter.setParameters(params);
                            mPosPrinter.addBmpToCurCache(dd.getContent());
                            break;
                        case 6:// center
                            params.setPrintAlign(1);
                            mPosPrinter.setParameters(params);
                            mPosPrinter.addBmpToCurCache(dd.getContent());
                            break;
                        case 7:// right
                            params.setPrintAlign(2);
                            mPosPrinter.setParameters(params);
                            mPosPrinter.addBmpToCurCache(dd.getContent());
                            break;
                    }
                }

                break;

            default:
                break;
        }
        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u6dfb\u52a0\u6570\u636e\u6210\u529f");
        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "Add data success");
    }

    /**
     * Returns a bitmap whose width is a multiple of 8, shrinking it when the width is above 8 and
     * enlarging it when it is 8 or less. The height moves by the same pixel count as the width, so
     * the aspect ratio is not kept. For example, 100x50 becomes 96x46 (fix 4), and 5x5 becomes 8x8
     * (fix 3). A width of 0, or a width of at most 384 that is already a multiple of 8, returns
     * the input bitmap untouched.
     */
    private Bitmap getFixedBitmap(Bitmap bitmap) {
        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "getFixedBitmap");
        int width = bitmap.getWidth();// 原始图片的宽
        int height = bitmap.getHeight();// 原始图片的高
        int fix = 0;
        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u539f\u6765width = " + width + " \u539f\u6765height = " + height);
        LogUtil.si(getClass(),LogUtil.LOG_PRINT, "The original width = " + width + " The original height = " + height);

        // A width above 384 is capped at 384, and the height is scaled by the same ratio.
        if(width > 384){
            // Example: 800x600 gives height 600*384/800 = 288 and width 384. The max keeps the
            // height at least 1 for very wide images, such as 1000x1, where the division gives 0.
            height = Math.max(1, height * 384 / width);
            width = 384;
        }

        // The scaled copy is made when the target width is not a multiple of 8 or was capped.
        // Callers that add image data check width % 8 == 0 and drop the image otherwise.
        if (width % 8 != 0 || width != bitmap.getWidth()) {// 缩放到8的倍数
            if (width > 8) {// 宽大于8
                // A width capped to 384 has fix 0 here, so the capped size from above is what gets
                // scaled to.
                fix = width % 8;
                width = width - fix;
                height = height - fix;
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u5bbd\u5ea6\u5927\u4e8e8 \u7f29\u653efix = " + fix);
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "The width is greater than 8 to scale fix = " + fix);
            } else {
                LogUtil.se(getClass(), LogUtil.LOG_PRINT,"\u56fe\u7247\u5bbd\u5ea6\u5c0f\u4e8e8\uff0c\u8bf7\u786e\u8ba4\u56fe\u7247\u662f\u5426\u5b58\u5728\u5f02\u5e38");
                LogUtil.se(getClass(), LogUtil.LOG_PRINT,"The image width is less than 8\uff0cplease confirm whether the picture is abnormal");
                // Only widths 1 to 7 reach this branch, since width 0 and 8 skip the block; each
                // of them becomes 8, with the height raised by the same amount.
                fix = 8 - width % 8;
                width = width + fix;
                height = height + fix;
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "\u5bbd\u5ea6\u5c0f\u4e8e8 \u6269\u5927fix = " + fix);
                LogUtil.si(getClass(),LogUtil.LOG_PRINT, "Width less than 8 expands fix = " + fix);
            }
            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "width = " + width);
            LogUtil.si(getClass(),LogUtil.LOG_PRINT, "height = " + height);

            // A new scaled bitmap is returned in place of the input, with filtering turned on.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        return bitmap;
    }


    /**
     * 设置字号
     * @param size 字号
     * @throws Exception
     */
    @Deprecated
    @JavascriptInterface
    public void setFontSize(int size) throws Exception {
        // Writes the font size into the device parameters whatever printType is in force.
        validateNull(mPosPrinter,"mPosPrinter");
        PosPrinter.Parameters params = mPosPrinter.getParameters();// 获取设备参数
        params.setFontSize(size);
        mPosPrinter.setParameters(params);
    }

    /**
     * 设置/system/fonts/下的字体
     * @param fontname 字体文件名
     */
    @JavascriptInterface
    public void setPrintFont(String fontname) throws Exception {
        // The name is taken relative to /system/fonts/. Route 0 stores it in the device parameters
        // and route 2 in the layout; route 1 is outside the list given to validateInclude.
        LogUtil.si(getClass(),"print typesetting type:" + printType);
        LogUtil.si(getClass(),"fontname:" + fontname);
        validateNull(mPosPrinter, "mPosPrinter");
        try {
            validateInclude(printType, "print typesetting type", new int[]{0, 2});
            if (printType == 0) { // 旧接口打印

                PosPrinter.Parameters params = mPosPrinter.getParameters();// 获取设备参数
                fontname = "/system/fonts/" + fontname;
                params.setFontName(fontname);
                mPosPrinter.setParameters(params);
            } else if (printType == 2){
                if(printerLayout != null){
                    printerLayout.setFontPath("/system/fonts/" + fontname);
                }else{
                    printerLayout = new PrinterLayout(androidContext);
                    printerLayout.setFontPath("/system/fonts/" + fontname);
                }
            }
        } catch (Exception e){
            // Anything thrown inside the try, including by validateInclude, is only printed here,
            // so the caller sees the call return normally.
            e.printStackTrace();
        }
    }

    /**
     * Sets the layout font whatever printType is, with no checks, creating the layout if needed.
     */
    public void setPrintFontForLayout(String fontname)throws Exception{
        if(printerLayout != null){
            printerLayout.setFontPath("/system/fonts/" + fontname);
        }else{
            printerLayout = new PrinterLayout(androidContext);
            printerLayout.setFontPath("/system/fonts/" + fontname);
        }
    }

    /**
     * @deprecated
     * @param fontType
     * @throws Exception
     */
    @Deprecated
    @JavascriptInterface
    public void setPrintFontForCppTypesetting(int fontType) throws Exception {
        // Only route 1 is accepted, and only font types 0 to 2; the value is stored in printParams
        // for later route 1 lines.
        validateEqual(printType, "print typesetting type", 1);
        validateInclude(fontType, "font type", new int[]{0, 1, 2});
        if(printType == 1) { // spring power 排版打印
            printParams.setFontType(fontType);
        }
    }

    /**
     * 从assets复制字体到/sdcard/fonts/后设置为打印字体
     * @param fontname 字体文件名
     */
    @JavascriptInterface
    public void setPrintFontByAsserts(String fontname) throws Exception {
        // The asset is copied to /sdcard/fonts/ on every call before its path is used. Unlike
        // setPrintFont, a failed check here propagates to the caller.
        validateNull(mPosPrinter, "mPosPrinter");
        validateInclude(printType, "print typesetting type", new int[]{0, 2});
        if (printType == 0) { // 旧接口打印

            FileOperate.copyFileToSD(androidContext,fontname, "/sdcard/fonts/", fontname);
            PosPrinter.Parameters params = mPosPrinter.getParameters();// 获取设备参数
            params.setFontName("/sdcard/fonts/" + fontname);
            mPosPrinter.setParameters(params);
        } else if (printType == 2){
            FileOperate.copyFileToSD(androidContext,fontname,"/sdcard/fonts/",fontname);
            if(printerLayout != null){
                printerLayout.setFontPath("/sdcard/fonts/" + fontname);
            }else{
                printerLayout = new PrinterLayout(androidContext);
                printerLayout.setFontPath("/sdcard/fonts/" + fontname);
            }
        }
    }

    /**
     * Turns key-stroke stepping on (1) or off (0) on the current handle; the JSON jobs turn it off
     * at the start and the event listener turns it back on after an error or a finished print.
     */
    private void setPrintStepEnable(boolean enable){
        PosPrinter.Parameters params = mPosPrinter.getParameters();//获取设备参数
        if(enable){
            params.setPrintStepByKeyStroke(1);
        }else{
            params.setPrintStepByKeyStroke(0);
        }
        mPosPrinter.setParameters(params);
    }

    /**
     * 设置打印浓度
     * @param gray 打印浓度
     * @throws Exception
     */
    @JavascriptInterface
    public void setPrintGray(int gray) throws Exception {
        // Routes 0 and 2 set the gray level in the device parameters; route 1 sets it on
        // PrintService instead.
        LogUtil.si(getClass(),"setPrintGray printType:" + printType);
        LogUtil.si(getClass(),"setLineSpace gray:" + gray);
        validateNull(mPosPrinter, "mPosPrinter");
        if(printType == 0 || printType == 2) { // 旧接口或unit打印
            PosPrinter.Parameters params = mPosPrinter.getParameters(); // 获取设备参数
            params.setPrintGray(gray);
            mPosPrinter.setParameters(params);
        } else { // spring power 排版打印
            PrintService.getInstance().setPrintGray(gray);
        }

    }

    /**
     * 设置行间距
     * @param line 行间距
     * @throws Exception
     */
    @JavascriptInterface
    public void setLineSpace(int line) throws Exception {
        // Route 0 writes device parameters, route 1 the shared printParams, route 2 the layout. On
        // route 2, cleanCache resets the layout line space to 0, so it must be set after
        // cleanCache to take effect.
        LogUtil.si(getClass(),"setLineSpace printType:" + printType);
        LogUtil.si(getClass(),"setLineSpace line:" + line);
        if(printType == 0) { // 旧接口打印
            PosPrinter.Parameters params = mPosPrinter.getParameters(); // 获取设备参数
            params.setLineSpace(line);
            mPosPrinter.setParameters(params);
        } else if (printType == 1) {
            printParams.setLinespace(line);
        } else {
            if(printerLayout != null){
                printerLayout.setLineSpace(line);
            }else{
                printerLayout = new PrinterLayout(androidContext);
                printerLayout.setLineSpace(line);
            }
        }

    }
    /**
     * @deprecated
     * @param postParameters
     * @throws Exception
     */
    @Deprecated
    @JavascriptInterface
    public void setParameters(PosPrinter.Parameters postParameters) throws Exception {
        // Routes 0 and 2 pass the parameters straight to the device. Route 1 turns them into a
        // format code: size 24 or more gives 2, 18 or more gives 1, otherwise 0, plus 10 when the
        // effect includes bold (1 or 3). Example: size 20 with effect 3 gives 11; italic alone (2)
        // gets the plain code.
        if(printType == 0 || printType == 2) { // 旧接口或unit打印
            mPosPrinter.setParameters(postParameters);
        }else{
            //FontEffet 效果
            if (postParameters.getFontSize() >= 24){ // 选择大字体
                if (postParameters.getFontEffet() == 3 || postParameters.getFontEffet() == 1)
                    printParams.setFormat(12);
                else
                    printParams.setFormat(2);
            }
            else if (postParameters.getFontSize() >= 18){ // 选择稍微大字体
                if (postParameters.getFontEffet() == 3 || postParameters.getFontEffet() == 1)
                    printParams.setFormat(11);
                else
                    printParams.setFormat(1);
            }
            else { // 一般
                if (postParameters.getFontEffet() == 3 || postParameters.getFontEffet() == 1)
                    printParams.setFormat(10);
                else
                    printParams.setFormat(0);
            }

            //printAlign 位置
            switch (postParameters.getPrintAlign()){
                case 0:
                    printParams.setAlign(0); // 居左
                    break;
                case 1:
                    printParams.setAlign(1); // 居中对齐
                    break;
                case 2:
                    printParams.setAlign(2); // 居右对齐
                    break;
                default:
                    break;
            }

            //LineSpace 行间垫
            printParams.setLinespace(postParameters.getLineSpace());
        }
    }

    /**
     * @deprecated
     * @return
     * @throws Exception
     */
    @Deprecated
    @JavascriptInterface
    public PosPrinter.Parameters getParameters() throws Exception {
        // Route 1 starts from the device parameters and overwrites size, effect, alignment and
        // line space from printParams. The round trip is lossy: setParameters with size 20 and
        // effect 3 stores 11, which reads back here as size 18 and effect 1.
        PosPrinter.Parameters postParameters = null;
        if(printType == 0 || printType == 2) { // 旧接口或unit打印
            postParameters = mPosPrinter.getParameters();
        }else{

            postParameters = mPosPrinter.getParameters();

            switch(printParams.getFormat())
            {
                case 0: //一般字体
                    postParameters.setFontSize(12);
                    postParameters.setFontEffet(0);
                    break;
                case 1: //稍微大字体
                    postParameters.setFontSize(18);
                    postParameters.setFontEffet(0);
                    break;
                case 2:
                    postParameters.setFontSize(24);
                    postParameters.setFontEffet(0);
                    break;

                case 10:
                    postParameters.setFontSize(12);
                    postParameters.setFontEffet(1);
                    break;

                case 11:
                    postParameters.setFontSize(18);
                    postParameters.setFontEffet(1);
                    break;
                case 12:
                    postParameters.setFontSize(24);
                    postParameters.setFontEffet(1);
                    break;
                // Unknown format codes read back as size 18 with no effect.
                default:
                    postParameters.setFontSize(18);
                    postParameters.setFontEffet(0);
                    break;
            }

            //printAlign 位置
            switch(printParams.getAlign())
            {
                case 0: //居左(默认对齐方式)
                    postParameters.setPrintAlign(0);
                    break;
                case 1: //居中对齐
                    postParameters.setPrintAlign(1);
                    break;
                case 2: //居右对齐
                    postParameters.setPrintAlign(2);
                    break;
                default:
                    postParameters.setPrintAlign(0);
                    break;
            }

            postParameters.setLineSpace(printParams.getLinespace());

        }

        return postParameters;
    }

    /**
     * 设置打印排版方式
     * @param tpyeSetting 0 旧接口打印 1 springpower排版打印 2 PrinterLayout排版打印
     */
    @JavascriptInterface
    public void setPrintTypesettingType(int tpyeSetting) throws Exception {
        // Only 0 and 1 are kept as asked, and 1 only when the print library is present; every
        // other accepted request ends up as 2. Switching routes does not clear any cache or batch
        // already built.
        LogUtil.si(getClass(),"setPrintTypesettingType printType:" + tpyeSetting);
        validateInclude(tpyeSetting, "print type", new int[]{0, 1, 2});
        if(tpyeSetting == 1 && Property.getInstance().isPrintLibExist()) { // spring power 排版打印
            printType = 1;
        } else if(tpyeSetting == 0) { // 旧接口打印
            printType = 0;
        } else {
            printType = 2;
        }
    }

    /**
     * Returns the stored route, which may differ from what setPrintTypesettingType was asked for.
     */
    @JavascriptInterface
    public int getPrintTypesettingType() throws Exception {
        return printType;
    }



    /**
     * 清除缓存
     */
    @JavascriptInterface
    public void cleanCache() {
        // A failed null check on the handle is only printed, and the method continues with the
        // per-route clearing below.
        LogUtil.si(getClass(),"cleanCache printType:" + printType);
        try {
            validateNull(mPosPrinter,"mPosPrinter");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset for every route, so getPrintPixelHeight reports 0 until beginPrint renders again
        // on route 2.
        printPixelheight =0;
        // Route 0 clears the device cache, the batch list and the image index. Route 2 empties the
        // layout, resets its line and bottom spacing, then clears the device cache. Route 1 clears
        // the PrintService cache. The batch list is left alone on routes 1 and 2.
        if(printType == 0) {
            mPosPrinter.cleanCache(); // 旧接口
            list_printData.clear();
            index = 0;
        } else if (printType == 2) {
            if(printerLayout != null){
                printerLayout.removeAllViews();
                printerLayout.setLineSpace(0);
                printerLayout.setBottomSpace(0);
            }
            mPosPrinter.cleanCache();
        } else {
            PrintService.getInstance().cleanCache(); // spring power 排版打印

        }
    }

    /**
     * release Printer
     */
    public void release() {
        // Does nothing when no printer was opened.
        if (mPosPrinter != null)
            mPosPrinter.release();

    }

    /**
     * 添加一行打印数据
     * @param model 打印行
     * @throws Exception
     */
    @JavascriptInterface
    public void addPrintLine(PrintLine model) throws Exception {
        // Adds one line to whichever route is active. Line type must be 0 (text) or 1 (image) and
        // position 0, 1 or 2 (left, centre, right); the line object must be a TextPrintLine for
        // type 0 and a BitmapPrintLine for type 1, since it is cast by type.
        LogUtil.si(getClass(),"addPrintLine printType:" + printType);
        validateNull(model, "print model");
        validateNull(mPosPrinter, "mPosPrinter");
        validateInclude(model.getType(), "print type", new int[]{0, 1});
        validateInclude(model.getPosition(), "print align", new int[]{0, 1, 2});

        if(printType == 0){
            // Without optimization support each line goes straight into the device cache with its
            // own setParameters; with it, lines are queued in list_printData and sent together by
            // beginPrint.
            if (!Property.getInstance().ifSupportPrintOptimization()) { // 不支持打印优化接口，使用旧方法打印
                PosPrinter.Parameters params = mPosPrinter.getParameters();// 获取设备参数
                switch (model.getType()) {
                    case 0: //print 打印文字
                        TextPrintLine mTextPrintLine = (TextPrintLine) model;
                        validateNull(mTextPrintLine.getContent(), "print text");
                        validateMinNumber(mTextPrintLine.getSize(), "text size", 0);
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------text size >>" + mTextPrintLine.getSize());
                        params.setFontSize(mTextPrintLine.getSize());
                        // 4/3 of the text size goes to verifyPrint, for example 18 gives 24.
                        DataVerify.getInstance().verifyPrint(mTextPrintLine.getSize() * 4 / 3);
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "bold = " + mTextPrintLine.isBold());
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "italics= " + mTextPrintLine.isItalic());
                        // Same effect codes as in PrintModel: 3 bold and italic, 1 bold, 2 italic,
                        // 0 normal.
                        if (mTextPrintLine.isBold() && mTextPrintLine.isItalic()) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u52a0\u7c97\u659c\u4f53 ");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Bold italic ");
                            params.setFontEffet(3);
                        } else if (mTextPrintLine.isBold() && !mTextPrintLine.isItalic()) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u52a0\u7c97");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "bold");
                            params.setFontEffet(1);
                        } else if (mTextPrintLine.isItalic() && !mTextPrintLine.isBold()) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u659c\u4f53");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "italic");
                            params.setFontEffet(2);
                        } else {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u6b63\u5e38");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "normal");
                            params.setFontEffet(0);
                        }
                        switch (mTextPrintLine.getPosition()) {
                            case 0:// left
                                params.setPrintAlign(0);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addTextToCurCache(mTextPrintLine.getContent());
                                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "left");
                                break;
                            case 1:// center
                                params.setPrintAlign(1);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addTextToCurCache(mTextPrintLine.getContent());
                                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "center");
                                break;
                            case 2:// right
                                params.setPrintAlign(2);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addTextToCurCache(mTextPrintLine.getContent());
                                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "right");
                                break;
                            default:// left
                                params.setPrintAlign(0);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addTextToCurCache(mTextPrintLine.getContent());
                                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "left");
                                break;
                        }
                        break;
                    case 1://print 打印图片
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Add JPG image data------");
                        BitmapPrintLine mBitmapPrintLine = (BitmapPrintLine) model;
                        validateNull(mBitmapPrintLine.getBitmap(), "print bitmap");
                        // The image is resized to a width that is a multiple of 8, saved under a
                        // name built from the current index (jpg0.bmp when index is 0), and then
                        // added to the cache by path. This method reads index without changing it.
                        Bitmap bp = getFixedBitmap(mBitmapPrintLine.getBitmap());// 调整宽度为8的倍数
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "width:" + bp.getWidth() + " " + "height:" + bp.getHeight());
                        DataVerify.getInstance().verifyPrint(bp.getHeight() * 4 / 3);
                        if (bitmapSaver == null)
                            bitmapSaver = new SaveBitmap();
                        SaveBitmap.saveBmp(bp, "jpg" + index + ".bmp");
                        jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg" + index + ".bmp";
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "path:" + jpg_url);
                        switch (mBitmapPrintLine.getPosition()) {
                            case 0:// left
                                params.setPrintAlign(0);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 1:// center
                                params.setPrintAlign(1);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 2:// right
                                params.setPrintAlign(2);
                                mPosPrinter.setParameters(params);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                        }
                        break;
                }
            } else { // 支持打印优化接口，使用新方法打印
                // Same validation and font setup as the branch above, but the parameters travel
                // with each queued PrintData instead of being set on the device.
                PosPrinter.Parameters params = mPosPrinter.getParameters();// 获取设备参数
                switch (model.getType()) {
                    case 0: //print 打印文字
                        TextPrintLine mTextPrintLine = (TextPrintLine) model;
                        validateNull(mTextPrintLine.getContent(), "print text");
                        validateMinNumber(mTextPrintLine.getSize(), "text size", 0);
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------text size >>" + mTextPrintLine.getSize());
                        params.setFontSize(mTextPrintLine.getSize());
                        DataVerify.getInstance().verifyPrint(mTextPrintLine.getSize() * 4 / 3);
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "bold = " + mTextPrintLine.isBold());
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "italics= " + mTextPrintLine.isItalic());
                        if (mTextPrintLine.isBold() && mTextPrintLine.isItalic()) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u52a0\u7c97\u659c\u4f53 ");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Bold italic ");
                            params.setFontEffet(3);
                        } else if (mTextPrintLine.isBold() && !mTextPrintLine.isItalic()) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u52a0\u7c97");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "bold");
                            params.setFontEffet(1);
                        } else if (mTextPrintLine.isItalic() && !mTextPrintLine.isBold()) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u659c\u4f53");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "italic");
                            params.setFontEffet(2);
                        } else {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u6b63\u5e38");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "normal");
                            params.setFontEffet(0);
                        }
                        switch (mTextPrintLine.getPosition()) {
                            case 0:// left
                                params.setPrintAlign(0);
                                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "left");
                                // The true argument goes with text content; the entry is printed
                                // only when beginPrint sends the batch.
                                list_printData.add(new PosPrinter.PrintData(Objects.requireNonNull(mPosPrinter), params, true, mTextPrintLine.getContent()));
                                break;
                            case 1:// center
                                params.setPrintAlign(1);
                                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "center");
                                list_printData.add(new PosPrinter.PrintData(Objects.requireNonNull(mPosPrinter), params, true, mTextPrintLine.getContent()));
                                break;
                            case 2:// right
                                params.setPrintAlign(2);
                                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "right");
                                list_printData.add(new PosPrinter.PrintData(Objects.requireNonNull(mPosPrinter), params, true, mTextPrintLine.getContent()));
                                break;
                            default:// left
                                params.setPrintAlign(0);
                                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "left");
                                list_printData.add(new PosPrinter.PrintData(Objects.requireNonNull(mPosPrinter), params, true, mTextPrintLine.getContent()));
                                break;
                        }
                        break;
                    case 1://print 打印图片
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Add JPG image data------");
                        BitmapPrintLine mBitmapPrintLine = (BitmapPrintLine) model;
                        validateNull(mBitmapPrintLine.getBitmap(), "print bitmap");
                        // The resized bitmap is queued in memory, so this branch writes no file.
                        Bitmap bp = getFixedBitmap(mBitmapPrintLine.getBitmap());// 调整宽度为8的倍数
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "width:" + bp.getWidth() + " " + "height:" + bp.getHeight());
                        DataVerify.getInstance().verifyPrint(bp.getHeight() * 4 / 3);
                        if (bitmapSaver == null)
                            bitmapSaver = new SaveBitmap();
                        switch (mBitmapPrintLine.getPosition()) {
                            case 0:// left
                                params.setPrintAlign(0);
                                list_printData.add(new PosPrinter.PrintData(Objects.requireNonNull(mPosPrinter), params, bp));
                                break;
                            case 1:// center
                                params.setPrintAlign(1);
                                list_printData.add(new PosPrinter.PrintData(Objects.requireNonNull(mPosPrinter), params, bp));
                                break;
                            case 2:// right
                                params.setPrintAlign(2);
                                list_printData.add(new PosPrinter.PrintData(Objects.requireNonNull(mPosPrinter), params, bp));
                                break;
                        }
                        break;
                }
            }
        } else if(printType == 1) {
            // Route 1 turns text settings into a format code like setParameters, but only bold is
            // looked at: size 16 bold gives 10, size 24 plain gives 2, and italic is ignored. The
            // settings stay in printParams for later lines.
            switch (model.getType()) {
                case 0: //print 打印文字
                    TextPrintLine mTextPrintLine = (TextPrintLine) model;
                    validateNull(mTextPrintLine.getContent(), "print text");
                    validateMinNumber(mTextPrintLine.getSize(), "text size", 0);
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------text size >>" + mTextPrintLine.getSize());
                    DataVerify.getInstance().verifyPrint(mTextPrintLine.getSize() * 4 / 3);
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "bold = " + mTextPrintLine.isBold());
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "italics= " + mTextPrintLine.isItalic());

                    if (mTextPrintLine.getSize() >= 24){ // 选择大字体
                        if (mTextPrintLine.isBold())
                            printParams.setFormat(12);
                        else
                            printParams.setFormat(2);
                    }
                    else if (mTextPrintLine.getSize() >= 18){ // 选择稍微大字体
                        if (mTextPrintLine.isBold())
                            printParams.setFormat(11);
                        else
                            printParams.setFormat(1);
                    }
                    else { // 一般
                        if (mTextPrintLine.isBold())
                            printParams.setFormat(10);
                        else
                            printParams.setFormat(0);
                    }

                    switch (mTextPrintLine.getPosition()) {
                        case 0:// left
                            printParams.setAlign(0); // 居左
                            break;
                        case 1:// center
                            printParams.setAlign(1); // 居中对齐
                            break;
                        case 2:// right
                            printParams.setAlign(2); // 居右对齐
                            break;
                    }
                    PrintService.getInstance().addTextToCurCache(mTextPrintLine.getContent(), printParams); // 添加数据
                    break;

                case 1://print 打印图片
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------\u589e\u52a0JPG\u56fe\u7247\u6570\u636e------");
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Add JPG image data------");
                    BitmapPrintLine mBitmapPrintLine = (BitmapPrintLine) model;
                    validateNull(mBitmapPrintLine.getBitmap(), "print bitmap");
                    Bitmap bp  = mBitmapPrintLine.getBitmap();
                    // The resized copy is used only to compute the verify value; the original
                    // bitmap is what PrintService receives.
                    Bitmap fixedBp = getFixedBitmap(bp);// 调整宽度为8的倍数，只用于校验
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u56fe\u7247\u5bbd:" + fixedBp.getWidth() + " \u56fe\u7247\u9ad8:" + fixedBp.getHeight());
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "width:" + fixedBp.getWidth() + " " + "height:" + fixedBp.getHeight());
                    DataVerify.getInstance().verifyPrint(fixedBp.getHeight() * 4/3);
                    switch (mBitmapPrintLine.getPosition()) {
                        case 0:// left
                            printParams.setAlign(0); // 居左
                            break;
                        case 1:// center
                            printParams.setAlign(1); // 居中对齐
                            break;
                        case 2:// right
                            printParams.setAlign(2); // 居右对齐
                            break;
                    }
                    // verifyPrint is called a second time here with the original height, unscaled.
                    DataVerify.getInstance().verifyPrint(bp.getHeight());
                    PrintService.getInstance().addBmpToCurCache(bp, printParams); // 添加数据
                    break;
            }
        } else {
            // Route 2 leaves text formatting and bitmap placement to PrinterLayout, creating it
            // first if needed.
            if(printerLayout == null){
                printerLayout = new PrinterLayout(androidContext);
            }
            switch (model.getType()) {
                case 0: //print 打印文字
                    printerLayout.addText((TextPrintLine) model);
                    break;
                case 1://print 打印图片
                    printerLayout.addBitmap((BitmapPrintLine) model);
                    break;
            }
        }
    }


    /**
     * 开始打印
     *
     * @param c
     */
    @JavascriptInterface
    public void beginPrint(OnPrinterListener c) {
        // Starts printing what the active route has built. On models whose name contains P8000, a
        // battery level below 15 ends the call with the low battery code sent straight to the
        // listener passed in, before printer_callback is replaced. An exception during the battery
        // check is only printed, and printing goes ahead.
        LogUtil.si(getClass(),"printType:" + printType);
        try {
            if(Build.MODEL.contains("P8000") && ServiceManager.getInstence().getBattery()  != null){
                int level = ServiceManager.getInstence().getBattery().getBatteryLevel();
                LogUtil.si(getClass(), "BatteryInfo:"+ServiceManager.getInstence().getBattery().toString());
                if(level < 15){
                    c.onError(PRINTER_ERROR_LOW_BATTERY,null);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From here on, device events for this job go to this listener through printerListener.
        printer_callback = c;
        if(printType == 0) { // 旧接口
            // onStart is sent before the data is handed over. The batch is sent only when
            // optimization is supported and the list is non-empty; otherwise whatever addPrintLine
            // put in the device cache is printed.
            printerListener.onStart();
            mPosPrinter.setOnEventListener(mPrintEventListener);
            LogUtil.si(getClass(),"list_printData size" + list_printData.size());
            LogUtil.si(getClass(),"Property.getInstance().ifSupportPrintOptimization()\uff1a" + Property.getInstance().ifSupportPrintOptimization());
            if(Property.getInstance().ifSupportPrintOptimization() && list_printData != null && list_printData.size() > 0){ // 支持打印优化接口
                mPosPrinter.addBatchDataToCache(list_printData);
            }
            mPosPrinter.print();
        } else if (printType == 2){ // unit排版
            // The layout is rendered asynchronously; printing happens in the success callback, so
            // this method returns before the data reaches the printer.
            printerLayout.viewToBitmap(new PrinterLayout.ViewToBitmapListener() {
                @Override
                public void success(Bitmap bitmap) {
                    if(bitmap != null) {
                        // Recorded so getPrintPixelHeight can report the rendered height after
                        // this job.
                        printPixelheight = bitmap.getHeight();
                        LogUtil.si(getClass(), "printPixelheight:" + printPixelheight);
                        // The rendered bitmap is turned into raw printer bytes; a null bitmap or a
                        // failed conversion goes to failure instead of printing.
                        byte[] bs = SaveBitmap.bitmapToByteArray(bitmap,false);
                        if( bs != null) {
                            printerListener.onStart();
                            /**
                             * 进行打印 ，对把拼装好的指令集通过打印接口进行打印
                             */
                            mPosPrinter.setOnEventListener(mPrintEventListener);
                            mPosPrinter.addRawDataToCache(bs);
                            mPosPrinter.print();
                        }else{
                            failure();
                        }
                    }else {
                        failure();
                    }
                }

                @Override
                public void failure() {
                    // Reported as PRINTER_ERROR_OTHER through printerListener; stepping is not
                    // touched on this path.
                    printerListener.onError(PRINTER_ERROR_OTHER,"PrinterLayout get bitmap error!");
                }
            });
        } else { // spring power 排版打印
            // Route 1 prints the PrintService cache and reports to the callback directly, without
            // mPrintEventListener.
            PrintService.getInstance().print(printer_callback);
        }

    }
    /**
     * Single relay between the device listener and the caller: each event is passed to
     * printer_callback when one is set, so refreshCallBack changes where later events of a running
     * job go.
     */
    private PrinterListener printerListener = new PrinterListener() {
        @Override
        public void onStart() {
            if(printer_callback != null) {
                if(LogUtil.LOG_PRINT) {
                    LogUtil.si(getClass(), "printerListener.onStart");
                }
                printer_callback.onStart();

            }
        }

        @Override
        public void onFinish() {
            if(printer_callback != null) {
                if(LogUtil.LOG_PRINT) {
                    LogUtil.si(getClass(), "printerListener.onFinish");
                }
                printer_callback.onFinish();

            }
        }

        @Override
        public void onError(int i, String string) {
            if(printer_callback != null) {
                if(LogUtil.LOG_PRINT) {
                    LogUtil.si(getClass(), "printerListener.onError:"+i+":"+string);
                }
                printer_callback.onError(i, string);
            }
        }
    };

    /**
     * The three events that printerListener relays to the caller's callback.
     */
    private interface PrinterListener{
        void onStart();
        void onFinish();
        void onError(int i, String string);
    }


    /**
     * 直接打印文本
     */
    @Deprecated
    @JavascriptInterface
    public void printText(String str) {
        // Prints the text immediately on the current handle, outside the cache, the routes and the
        // listener chain.
        mPosPrinter.printText(str);
    }

    /**
     * The height is only known on route 2; routes 0 and 1 get -1.
     */
    public int getPrintPixelHeight(){
        if(printType == 2) {
            return printPixelheight;
        } else
            return -1;
    }

    /**
     * 设置打印步数
     *
     * @param j
     */
    @JavascriptInterface
    public void PrintStep(int j) throws Exception {
        // Sets the print control feed on the current handle; the result of setPrintCtrlFeed is
        // dropped here, while PrintStepI below returns it.
        mPosPrinter.setPrintCtrlFeed(j);
    }


    /**
     * 设置打印步数
     *
     * @param j
     * @return int
     */
    @Deprecated
    @JavascriptInterface
    public int PrintStepI(int j) throws Exception {
        return mPosPrinter.setPrintCtrlFeed(j);
    }

    /**
     * 设置打印步数
     *
     * @param printstep
     * @param blackTag
     */
    @Deprecated
    @JavascriptInterface
    public int PrintStepByBlackTag(int printstep, int blackTag) {
        // Passes both values to the two-argument overload of setPrintCtrlFeed and returns its
        // result.
        return mPosPrinter.setPrintCtrlFeed(printstep, blackTag);
    }

    /**
     * 设置打印步数
     *
     * @param printstep
     * @param maxcount
     * @param blackTag
     */
    @Deprecated
    @JavascriptInterface
    public int PrintStepByBlackTagMax(int printstep, int maxcount, int blackTag) {
        // Passes all three values to the three-argument overload of setPrintCtrlFeed and returns
        // its result.
        return mPosPrinter.setPrintCtrlFeed(printstep, maxcount, blackTag);
    }

    /**
     * 获取到printerLayout的bitmap对象
     * @return
     */
    public Bitmap getPrintBitmap() throws Exception {
        // Only route 2 can render a bitmap, so other routes get an exception; with no layout the
        // result is null. This uses the synchronous viewToBitmap, not the callback form used by
        // beginPrint.
        if(printType != 2){
            throw new Exception("Not PRINTERLAYOUT_TYPESETTING, Do not support get Bitmap");
        } else {
            if(printerLayout != null) {
                return printerLayout.viewToBitmap();
            } else
                return null;
        }
    }

    /**
     * 检查是否装有纸
     *
     * @return
     */
    @JavascriptInterface
    public boolean queryIfHavePaper() {
        // Always asks printer 0, whatever selectPosPrinter chose; an mHavePaper value above 0
        // counts as having paper.
        PosPrinterInfo info = new PosPrinterInfo();
        PosPrinter.getPrinterInfo(0, info);
        boolean haspaper = info.mHavePaper > 0? true : false;
        return haspaper;
    }

    /**
     * 刷新回调接口
     *
     * @param c 回调接口
     */
    @JavascriptInterface
    public void refreshCallBack(OnPrinterListener c) {
        // Only the target of later events changes; no print state is reset.
        this.printer_callback = c;
    }

    /**
     * Set on the handle by print, printNoFeed and beginPrint (route 0 and 2), and translates
     * device events into the caller's callback events.
     */
    PosPrinter.EventListener mPrintEventListener = new PosPrinter.EventListener() {
        @Override
        public void onError(PosPrinter posPrinter, int i, int i1) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u6253\u5370onError\u8fd4\u56de status = "
                    + i +" extra = " + i1);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Print onError to return status = "
                    + i +" extra = " + i1);

            // Device codes map as follows: 1 to overheat, 2 to no paper, 4 to low battery when the
            // extra value is 8 and to a state error otherwise, 6 and 8 to low battery, anything
            // else to PRINTER_ERROR_OTHER.
            switch (i){
                case 1:
                    printerListener.onError(PRINTER_ERROR_OVER_HEAT,"Printer overheat");
                    break;
                case 2:
                    printerListener.onError(PRINTER_ERROR_NO_PAPER,"Printer needs paper");
                    break;
                case 4:
                    if(i1 == 8){
                        printerListener.onError(PRINTER_ERROR_LOW_BATTERY, "The battery doesn't exist");
                    }else {
                        printerListener.onError(PRINTER_ERROR_STATE, "The printer state is error");
                    }
                    break;
                case 6:
                case 8:
                    printerListener.onError(PRINTER_ERROR_LOW_BATTERY, "The battery doesn't exist");
                    break;
                default:
                    printerListener.onError(PRINTER_ERROR_OTHER,"Other errors");
            }


            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "finishBroadcast---");
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "unregister");
            // After any error, key-stroke stepping is turned back on, ending the job's step lock.
            setPrintStepEnable(true);
        }

        @Override
        public void onInfo(PosPrinter posPrinter, int i, int i1) {
            // The state is read from the current handle field, not the one given to the callback;
            // the two event values are only logged.
            PosPrintStateInfo printStateInfo = new PosPrintStateInfo();
            mPosPrinter.getPrintStateInfo(printStateInfo);
            int status = printStateInfo.mState;
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "\u6253\u5370onInfo\u8fd4\u56de status = "
                    + status  + " what = " + i +" extra = " + i1);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Print onInfo to return status = "
                    + status  + " what = " + i +" extra = " + i1);
            // Only state 1 ends the job, with onFinish and stepping turned back on; other states
            // are ignored.
            switch (status) {//检查POS打印机状态值，如果数值状态值为1，可以做相应业务
                case 1:
                    printerListener.onFinish();
                    setPrintStepEnable(true);
                    break;
            }
        }

        // Cursor changes are not used.
        @Override
        public void onCursorChanged(PosPrinter posPrinter, int x, int y, int width, int height) {
        }
    };

    /**
     * On either registered action, printer 0 is reopened whenever a printer is present, replacing
     * any printer picked by selectPosPrinter. The new handle gets mPrintEventListener when the
     * next job sets it.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(LogUtil.LOG_PRINT) {
                LogUtil.se(getClass(), "\u5e95\u5c42service\u51fa\u73b0\u5f02\u5e38\uff0c\u91cd\u65b0\u521d\u59cb\u5316\u6253\u5370\u673a\u5b9e\u4f8b");
                LogUtil.se(getClass(), "The underlying service has an exception\uff0creinitializes the printer instance");
            }
            LogUtil.si(getClass(),"intent.getAction():" + intent.getAction());
            int number = PosPrinter.getNumberOfPrinters();
            LogUtil.si(getClass(),"printerNum:" + number);
            if (number > 0) {
                PosPrinterInfo printerInfo = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, printerInfo);
                if(printerInfo.mPixelX!=1048575) {
                    if(LogUtil.LOG_PRINT) {
                        LogUtil.si(getClass(), "\u83b7\u53d6\u6253\u5370\u673aX\u8f74\u50cf\u7d20\u70b9\u957f\u5ea6\u4e3a" + printerInfo.mPixelX);
                        LogUtil.si(getClass(), "Get the printer X axis pixel point length " + printerInfo.mPixelX);
                    }
                }
                mPosPrinter = PosPrinter.open(0);
            }
        }
    };

}
