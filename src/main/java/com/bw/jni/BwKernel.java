/*
 * Binds Java to the native contactless kernel: loading the class loads the library, setKernelFun
 * registers the handler, and StartKernel blocks its caller for one transaction while the kernel's
 * requests come back through CallbackProcessKernel on that same thread.
 */
package com.bw.jni;

/**
 * The contactless EMV kernel (native library BW_POS_Kernel_v1.0). StartKernel runs one
 * transaction on the calling thread; while it runs the kernel asks for what it needs through
 * CallbackProcessKernel, which hands each request to the IKernelFun set here.
 */
public class BwKernel {
    static {
        // Runs once, when the class is first used; if the library can't be loaded, class
        // initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("BW_POS_Kernel_v1.0");
    }

    private static volatile IKernelFun sKernelFun;

    public static void setKernelFun(IKernelFun kernelFun) {
        sKernelFun = kernelFun;
    }

    /** Called by the kernel; see IKernelFun.CallbackProcessKernel. */
    public static String CallbackProcessKernel(int cmdID, byte[] dataOut, int outlen) {
        // Read once into a local so a setKernelFun running at the same time can't swap or clear
        // the handler between the null check and the call.
        IKernelFun kernelFun = sKernelFun;
        return kernelFun == null ? null : kernelFun.CallbackProcessKernel(cmdID, dataOut, outlen);
    }

    /**
     * dataIn: the StartKernel record (len bytes); paramIn: the kernel parameters, a TLV a group
     * (see PiccParam), or null before they are gathered.
     */
    public static native int StartKernel(int len, byte[] dataIn, byte[] paramIn);

    public static native String GetKernelVersion(int kernelType);

    public static native int ClearAidFun();

    public static native int ClearCapkFun();
}
