/*
 * Drives a receipt printer through the platform accessory manager. Text and bitmaps are queued
 * with a cloned copy of the current print parameters. print() runs the preparation step, then
 * starts a worker thread that pulls slices from the shared PrintStack and sends each one as a
 * numbered raw command. The inner listener counts raw-command replies in callbacktime against the
 * sends counted in printTime. After the last slice is sent, onFinish is called once (guarded by
 * ifcallback), either when those counts meet or when replies stop arriving. Error replies set exit
 * and report one onError; cleanCache resets the counters, flags and queue between jobs.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;
import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A single shared instance holds the manager, the listener and the job state, so every job runs
 * through the same counters and flags.
 */
public class PrintService {


    /**
     * Printer-type codes; printerType starts as NORMALPRINTER.
     */
    public final static int NORMALPRINTER = 0x01;
    public final static int DOCPRINTER = 0x04;
    private PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();
    private static PrintService instance = null;
    private PrintEventListener printEventListener = new PrintEventListener();
    private PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
    int position = 0;
    /**
     * Set by error replies and error events; the worker loop checks it before fetching each slice.
     */
    boolean exit = false;
    private PrintPrepareService service = null;
    private PrintParams printParams = null;
    private OnPrinterListener listener = null;
    private int printIndex = 0;
    /**
     * True once the last slice is being sent; the listener calls onFinish only after this is set.
     */
    boolean printFinish = false;
    /**
     * Allows at most one final callback per job, whether onFinish or onError; only cleanCache
     * clears it.
     */
    boolean ifcallback = false;
    /**
     * printTime counts slices sent by print(); callbacktime counts replies longer than one byte;
     * equal values mean every slice has been answered.
     */
    int printTime = 0, callbacktime = 0;
    /**
     * Sequence number put into each print command; it restarts at 1 for each job and, being a
     * byte, goes from 127 to -128.
     */
    byte pkgNum = 1;

    /**
     * Starts with params (1, 0, 10) and sends gray level 1500 as soon as the instance is first
     * created.
     */
    private PrintService() {
        service = new PrintPrepareService();
        printParams = new PrintParams(1, 0, 10);
        setPrintGray(1500);
    }

    int printerType = NORMALPRINTER;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PrintService getInstance() {
        if (instance == null) {
            instance = new PrintService();
        }
        return instance;
    }

    /**
     * Re-registering at the end is needed because setPrintGray unregisters the listener.
     */
    public void cleanCache() {
        service.clean();
        PrintStack.getInstance().clear();
        printTime = 0;
        callbacktime = 0;
        exit = false;
        printFinish = false;
        ifcallback = false;
        mPosAccessoryManager.registerListener(printEventListener);
    }

    /**
     * Packs the gray level high byte first into the last two payload bytes: 1500 gives 1500/256 =
     * 5 and 1500%256 = 220, so bytes 0x05 and 0xDC.
     */
    public void setPrintGray(int gray) {
        byte[] data = new byte[4];
        data[0] = 'A';
        data[1] = 2;
        data[2] = (byte) (gray / 256);
        data[3] = (byte) (gray % 256);
        // With the listener removed, the reply to this command is not counted as a print callback;
        // cleanCache or print registers it again.
        mPosAccessoryManager.unregisterListener(printEventListener);
        // When the platform has the serial-port number API, commands go to port spNum - 1;
        // otherwise the plain raw-command call is used. The same choice recurs for every send
        // below.
        if (Property.getInstance().isGetSpNumApiExist()) {
            mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, true, PrintCmd.getCmdGray((byte) 0x31, data, (byte) 1), new PosByteArray());
        } else {
            mPosAccessoryManager.transmitRawCmd(true, PrintCmd.getCmdGray((byte) 0x31, data, (byte) 1), new PosByteArray());
        }
    }

    /**
     * Keeps the reference; each add call clones it, so a cached item keeps the values in force
     * when it was added.
     */
    public void setPrintParams(PrintParams params) {
        printParams = params;
    }

    public void addTextToCurCache(String text) {
        service.addText(text, printParams.DeepClone());
    }

    public void addBmpToCurCache(Bitmap bm) {
        service.addBitmap(bm, printParams.DeepClone());
    }

    /**
     * These params apply to this item only and leave the stored defaults unchanged.
     */
    public void addTextToCurCache(String text, PrintParams params) {
        service.addText(text, params.DeepClone());
    }

    public void addBmpToCurCache(Bitmap bm, PrintParams params) {
        service.addBitmap(bm, params.DeepClone());
    }

    /**
     * Builds the bytes and sends them at once, bypassing the cache, the queue and the completion
     * counters.
     */
    public void printText(String text, PrintParams params) {
        printRowData(DataCollecter.getTextPrintData(text, params));
    }

    public void printBmp(Bitmap bitmap, PrintParams params) {
        printRowData(DataCollecter.getBmpPrintData(bitmap, params));
    }


    /**
     * Splits data into packages of ONETIME lines of 48 bytes, with the remainder in the last
     * package. With ONETIME 10 (480-byte packages), 1000 bytes give times 2 and packages of 480,
     * 480 and 40 bytes. An exact multiple produces a final empty package, which is still sent.
     */
    private void printRowData(byte[] data) {
        List<byte[]> packages = new ArrayList<byte[]>();
        byte[] packageData = null;
        int times = data.length / (DataCollecter.ONETIME * 48);
        for (int i = 0; i <= times; i++) {
            if (i == times) {
                packageData = new byte[data.length - (i * DataCollecter.ONETIME * 48)];
            } else {
                packageData = new byte[DataCollecter.ONETIME * 48];
            }
            System.arraycopy(data, i * DataCollecter.ONETIME * 48, packageData, 0, packageData.length);
            packages.add(packageData);
        }
        pkgNum = 1;
        for (byte[] real : packages) {
            if (Property.getInstance().isGetSpNumApiExist()) {
                mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte) 0x32, real, pkgNum), new PosByteArray());
            } else {
                mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, real, pkgNum), new PosByteArray());
            }
            pkgNum++;
        }
    }

    /**
     * 打印方法
     */
    public void print(OnPrinterListener listener) {
        // Registering the listener before the worker starts means replies to its first sends are
        // counted; this method returns at once and the thread does the sending.
        this.listener = listener;
        listener.onStart();
        service.doWork();
        mPosAccessoryManager.registerListener(printEventListener);
        pkgNum = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {

                printIndex = 0;
                // Runs until an error sets exit or the final slice has been sent.
                while (!exit) {
                    // Status 0 means not enough lines yet, 1 means a full slice and 2 means the
                    // last slice; status 0 loops again at once, without sleeping.
                    PrintStatusBean bean = PrintStack.getInstance().getPrintData();
                    LogUtil.si(getClass(), LogUtil.LOG_PRINT, "获取打印队列状态  " + bean.getStatus());
                    if (bean.getStatus() == 1) {
                        // printTime is raised before sending, so the expected reply count is never
                        // behind the actual sends.
                        printTime++;
                        if (Property.getInstance().isGetSpNumApiExist()) {
                            mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte) 0x32, bean.getData(), pkgNum), new PosByteArray());
                        } else {
                            mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, bean.getData(), pkgNum), new PosByteArray());
                        }
                        pkgNum++;
                    } else if (bean.getStatus() == 0) {
                        continue;
                    } else if (bean.getStatus() == 2) {
                        // With status 2 and null data nothing is sent, and the thread ends without
                        // calling onFinish.
                        if (bean.getData() != null) {//获取到数据才打印
                            printTime++;
                            printFinish = true;
                            // Watchdog: every 500 ms it compares callbacktime with its previous
                            // reading. It exits quietly once callbacktime equals printTime,
                            // leaving onFinish to the listener. If two readings match, meaning no
                            // reply came within 500 ms, it calls onFinish itself unless a final
                            // callback was already made.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int times = callbacktime;
                                    while (true) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (callbacktime == printTime) {
                                            return;
                                        }
                                        if (callbacktime == times) {
                                            break;
                                        }
                                        times = callbacktime;
                                    }

                                    if (ifcallback) {
                                        return;
                                    }
                                    ifcallback = true;
                                    mPosAccessoryManager.getSpVersion();
                                    PrintService.this.listener.onFinish();

                                }
                            }).start();
                            // The last slice is sent after the watchdog starts, so its first check
                            // falls about 500 ms after this send.
                            if (Property.getInstance().isGetSpNumApiExist()) {
                                mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte) 0x32, bean.getData(), pkgNum), new PosByteArray());
                            } else {
                                mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, bean.getData(), pkgNum), new PosByteArray());
                            }
                            pkgNum++;
                        }
                        // Ends the worker after the last slice; from here, completion depends only
                        // on the listener and the watchdog.
                        return;
                    }
                }

            }
        } ).start();
    }


    /**
     * Receives accessory events for the whole service; raw-command replies drive job completion
     * and error reporting.
     */
    public class PrintEventListener implements PosAccessoryManager.EventListener {

        /**
         * 当控件发生错误时返回的监听方法
         * PosAccessoryManager  error
         * type  错误的类型
         * code  错误的代码
         */
        @Override
        public void onError(PosAccessoryManager posAccessoryManager, int type, int code) {
            LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "onError " + type + " " + code);
            // An accessory error stops the worker loop but sends no callback to the caller's
            // listener.
            exit = true;
        }

        /**
         * 连接状态回调监听,用来监听连接状态的变化
         * PosAccessoryManager  posAccessoryManager
         * type  连接类型
         * code  当前状态
         */

        @Override
        public void onInfo(PosAccessoryManager posAccessoryManager, int type, int code) {
            LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "onInfo " + type + " " + code);
        }

        /**
         * 透传回调监听，当使用透传时钩上监听会回调这个方法
         * PosAccessoryManager  posAccessoryManager
         * bytes 回调的数据
         */
        @Override
        public void onTransmitRawCmdRet(PosAccessoryManager posAccessoryManager, byte[] bytes) {

            LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "onTransmitRawCmdRet " + BCDHelper.hex2DebugHexString(bytes, bytes.length));

            // Replies of one byte or less are neither counted nor examined.
            if (bytes.length > 1) {
                callbacktime++;
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "printTime " + printTime);
                LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "callbacktime " + callbacktime);

                // Zero in bytes 5 and 6 marks success. onFinish fires only on the reply that
                // brings callbacktime up to printTime after the last slice was sent, and only if
                // no final callback was made yet.
                if (bytes[5] == 0x00 && bytes[6] == 0x00) {
                    if (callbacktime == printTime && printFinish && !ifcallback) {
                        //判断是否回调打印失败
                        ifcallback = true;
                        mPosAccessoryManager.getSpVersion();
                        listener.onFinish();
                        return;
                    }
                } else {
                    // Any other status stops the worker and reports one error: FD A7 as paper
                    // needed (-40002), FD A6 as overheating (-40003), anything else as -40005. A
                    // reply arriving after a final callback is dropped.
                    if (bytes[5] == (byte) 0xFD && bytes[6] == (byte) 0xA7) {
                        if (ifcallback) {
                            return;
                        }
                        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "缺纸");
                        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "Paper deficiency");
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40002, "Printer needs paper");
                    } else if (bytes[5] == (byte) 0xFD && bytes[6] == (byte) 0xA6) {
                        if (ifcallback) {
                            return;
                        }
                        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "过热");
                        LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "overheating");
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40003, "The printer is overheating");
                    } else {
                        if (ifcallback) {
                            return;
                        }
                        exit = true;
                        ifcallback = true;
                        listener.onError(-40005, "Other errors");
                    }
                }

            }
        }

    }

}
