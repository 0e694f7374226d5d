/*
 * Holds the one process-wide kernel runner. start registers the KernelFun with BwKernel and
 * creates a one-thread executor. initParams passes the StartKernel record both to this class and
 * to the KernelFun. Each startTrans takes a snapshot of that record and of PiccParam's block, then
 * queues the run. Transactions queued back to back run one after another, never at once.
 */
package com.bw.jni;

import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the contactless kernel for the PBOC flow: start() makes it ready (its callbacks go to a
 * KernelFun), each startTrans() runs one kernel transaction, in turn, on the kernel's own thread.
 * The card data and the UI status of the last transaction are kept here.
 */
public class KernelApp {
    private static final KernelApp sKernelApp = new KernelApp();

    private final IKernelFun mKernelFun = new KernelFun();
    private ExecutorService mKernelThread;
    /**
     * Volatile so a value written on one thread, e.g. during a run on the kernel thread, is seen
     * by the other threads without locking.
     */
    private volatile StartKernel mStartKernel = new StartKernel();
    private volatile KernelDataRecord mPiccData;
    private volatile byte mStatus;

    public static KernelApp getKernelApp() {
        return sKernelApp;
    }

    public synchronized void start() {
        // The check keeps a single executor and a single registered handler when start is called
        // more than once.
        if (mKernelThread == null) {
            BwKernel.setKernelFun(mKernelFun);
            mKernelThread = Executors.newSingleThreadExecutor();
        }
    }

    public void initParams(StartKernel startKernel) {
        mStartKernel = startKernel;
        mKernelFun.setKernelTrans(startKernel);
    }

    public StartKernel getStartKernel() {
        return mStartKernel;
    }

    /**
     * Runs the kernel with the current StartKernel record and the parameters of the last
     * PiccParam.synchronParams; start() must have been called.
     */
    public void startTrans() {
        // Built now, on the caller's thread, so a later initParams or synchronParams can't change
        // a run that is already queued.
        final byte[] dataIn = mStartKernel.build();
        final byte[] paramIn = PiccParam.getInstance().getParams();
        // Cleared before queuing so getPiccData never returns the previous card's data for this
        // transaction.
        mPiccData = null;
        mKernelThread.execute(new Runnable() {
            @Override
            public void run() {
                mKernelFun.KernelStart(dataIn, paramIn);
            }
        });
    }

    public void setPiccData(KernelDataRecord piccData) {
        mPiccData = piccData;
    }

    public KernelDataRecord getPiccData() {
        return mPiccData;
    }

    public void setStatus(byte status) {
        mStatus = status;
    }

    public byte getStatus() {
        return mStatus;
    }

    /** The value of a tag of the last card data (0x9F79), as hex text; null when absent. */
    public String getTlvData(int tag) {
        KernelDataRecord data = mPiccData;
        // The tag becomes upper-case hex with no padding: 0x9F79 gives "9F79", and 0x5A gives
        // "5A".
        return data == null ? null : data.getDataTlv(Integer.toHexString(tag).toUpperCase());
    }

    public byte[] getTlvDataByte(int tag) {
        KernelDataRecord data = mPiccData;
        return data == null ? null : data.EmvGetTlvData(Integer.toHexString(tag).toUpperCase());
    }
}
