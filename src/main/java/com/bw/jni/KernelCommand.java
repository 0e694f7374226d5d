/*
 * A plain holder for the restart and detect flags and the chosen kernel type. Each field is
 * volatile, so a value set on one thread is seen on another without locking; no method does more
 * than read or write one field.
 */
package com.bw.jni;

import com.bw.jni.entity.KernelType;

/**
 * State shared between the contactless kernel's callbacks and the transaction flow.
 */
public class KernelCommand {
    private volatile boolean mKernelRestart;
    private volatile boolean mRestartTransact;
    private volatile boolean mDetectRun;
    /**
     * QuicsKernel until setKernelType is called.
     */
    private volatile KernelType mKernelType = KernelType.QuicsKernel;

    /** Set by a callback when the kernel must be run again for the card. */
    public boolean isKernelRestart() {
        return mKernelRestart;
    }

    public void setKernelRestart(boolean kernelRestart) {
        mKernelRestart = kernelRestart;
    }

    /**
     * The two restart flags are independent: setting one never changes the other.
     */
    public boolean isRestartTransact() {
        return mRestartTransact;
    }

    public void setRestartTransact(boolean restartTransact) {
        mRestartTransact = restartTransact;
    }

    public boolean isDetectRun() {
        return mDetectRun;
    }

    public void setDetectRun(boolean detectRun) {
        mDetectRun = detectRun;
    }

    public KernelType getKernelType() {
        return mKernelType;
    }

    public void setKernelType(KernelType kernelType) {
        mKernelType = kernelType;
    }
}
