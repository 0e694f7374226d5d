/*
 * KernelApp gives it the StartKernel record through setKernelTrans and calls KernelStart on its
 * kernel thread; during that call BwKernel forwards each of the kernel's requests to
 * CallbackProcessKernel.
 */
package com.bw.jni;

import com.bw.jni.entity.StartKernel;

/**
 * The Java side of the contactless kernel: it starts the kernel and answers its callbacks.
 */
public interface IKernelFun {

    /** Runs one kernel transaction on the calling thread; dataIn is the StartKernel record. */
    void KernelStart(byte[] dataIn, byte[] paramIn);

    void KernelClear();

    /**
     * A kernel callback: cmdID says what the kernel asks for, dataOut (outlen bytes) carries its
     * TLV data as hex text. The answer is hex text of TLVs, or null.
     */
    String CallbackProcessKernel(int cmdID, byte[] dataOut, int outlen);

    void setKernelTrans(StartKernel dataIn);

    void setKernelView(IKernelView kernelView);
}
