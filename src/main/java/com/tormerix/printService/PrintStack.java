/*
 * Holds prepared print items in order and hands them out as slices of 48-byte lines for the print
 * worker. add counts items and lines, and a null item marks the end of transmission. From the
 * remaining line count and that end flag, getPrintData returns nothing yet, a full slice of
 * ONETIME lines, or the final slice. CopyData walks the items with a read cursor (nowIndex,
 * nowLine) and advances usedLine, so lines are handed out in order. clear resets all of this
 * between jobs.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;

import java.util.ArrayList;

/**
 * Items live in the list itself; only add and clear are overridden, so other list methods leave
 * the counters untouched.
 */
public class PrintStack extends ArrayList<PrintStackBean> {

    private static PrintStack instance = null;
    //当前读到第几个
    private int nowIndex = 0;
    //当前打印到第几个
    private int nowLine = 0;
    //一共有几个
    private int totalIndex = 0;
    //一共有多少行
    private int totalLine = 0;
    //已经使用了多少行
    private int usedLine = 0;
    //是否传送完毕
    boolean TransmitFinish = false;

    int ReadyLine=0;//准备一次打印的行数

    private PrintStack() {
    }

    public static PrintStack getInstance() {
        if (instance == null) {
            instance = new PrintStack();
        }
        return instance;
    }

    /**
     * Besides emptying the list, resets cursors, counters and the end flag.
     */
    @Override
    public void clear() {
        super.clear();
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "初始化打印队列");
        nowIndex = 0;
        nowLine = 0;
        totalIndex = 0;
        usedLine = 0;
        totalLine = 0;
        TransmitFinish = false;
    }


    /**
     * A null bean is still appended but only sets TransmitFinish; non-null beans add to the item
     * and line totals.
     */
    @Override
    public boolean add(PrintStackBean bean) {
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "打印队列收到数据添加请求");
        if (bean == null) {
            TransmitFinish = true;
        } else {
            totalIndex++;
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "添加" + bean.getLine());
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "添加" + BCDHelper.hex2DebugHexString(bean.getData(), bean.getData().length));
            totalLine += bean.getLine();
        }
        return super.add(bean);
    }

    /**
     * Before the end marker, returns status 0 with no data until at least ONETIME unread lines
     * exist, otherwise status 1 with ONETIME lines. After the marker, returns status 2 with
     * everything left once at most ONETIME lines remain, otherwise status 1. With ONETIME 10 and
     * 25 lines after the marker: 10 and 10 (status 1), then 5 (status 2).
     */
    public synchronized PrintStatusBean getPrintData() {
        PrintStatusBean statusBean;
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "getPrintData");
        if (!TransmitFinish) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "TransmitFinish " + TransmitFinish);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "usedLine " + usedLine);
            if ((totalLine - usedLine) < DataCollecter.ONETIME || size() < 1) {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "所有行数减去使用行数不满足返回条件，返回PRE状态");
                statusBean = new PrintStatusBean(null, 0);
            } else {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "返回打印数据及状态");
                ReadyLine=DataCollecter.ONETIME;
                statusBean = new PrintStatusBean(CopyData(ReadyLine), 1);
            }
        } else {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "TransmitFinish " + TransmitFinish);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "totalLine " + totalLine);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "usedLine " + usedLine);
            if ((totalLine - usedLine) <= DataCollecter.ONETIME) {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "打印完成，返回最后数据");
                // With no lines left this is CopyData(0), which returns an empty but non-null
                // array, so the worker still sends it.
                ReadyLine=totalLine - usedLine;
                //最后一片
                statusBean = new PrintStatusBean(CopyData(ReadyLine), 2);
            } else {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "返回一次打印的数据");
                ReadyLine=DataCollecter.ONETIME;
                statusBean = new PrintStatusBean(CopyData(ReadyLine), 1);
            }
        }
        return statusBean;
    }

    /**
     * 复制需要打印的值
     *
     * @param copyLine
     */
    private byte[] CopyData(int copyLine) {

        // Fills copyLine*48 bytes from the cursor onward, crossing item boundaries as needed.
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "CopyData");
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine " + copyLine);
        byte[] sendData = new byte[copyLine * 48];
        int copyedLine = 0;
        while (true) {
            PrintStackBean bean = null;
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "nowIndex " + nowIndex);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "nowLine " + nowLine);
            if (copyedLine >= copyLine) {
                return sendData;
            }
            // Returns null if the cursor passes the stored items before the slice is full.
            if (size() <= nowIndex) {
                return null;
            }
            bean = get(nowIndex);
            int leftLine = bean.getLine() - nowLine;
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine " + leftLine);
            // An item already fully read moves the cursor to the first line of the next item.
            if (leftLine <= 0) {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine == 0 ");
                nowIndex++;
                nowLine = 0;
                continue;
            }
            //最后一片
            else if (leftLine >= copyLine - copyedLine) {
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine >= copyedLine");
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine " + copyLine);
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyedLine " + copyedLine);
                System.arraycopy(bean.getData(), nowLine * 48, sendData, copyedLine * 48, (copyLine - copyedLine) * 48);
                usedLine = usedLine + (copyLine - copyedLine);
                nowLine = nowLine + (copyLine - copyedLine);
                return sendData;
            } else if (leftLine < copyLine - copyedLine) {
                // The item runs out first, so all its remaining lines are copied and the cursor
                // moves on. Example: copyLine 10, copyedLine 0 and leftLine 3 copy 3 lines, so
                // copyedLine becomes 3.
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "leftLine < copyedLine");
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyLine " + copyLine);
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "copyedLine " + copyedLine);
                System.arraycopy(bean.getData(), nowLine * 48, sendData, copyedLine * 48, leftLine * 48);
                usedLine += leftLine;
                copyedLine += leftLine;
                LogUtil.si(getClass(), LogUtil.LOG_PRINT, "totalIndex " + totalIndex);
                //最后一个数据，不读下一个了
                if (nowIndex < totalIndex - 1) {
                    nowIndex++;
                }
                nowLine = 0;
            }
        }
    }
}
