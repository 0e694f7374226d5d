/*
 * Eight constants with no fields; each constant's ordinal follows this declaration order.
 */
package com.bw.jni.entity;

/**
 * The contactless kernel that took the card, as the kernel reports it when it starts one.
 */
public enum KernelType {
    QuicsKernel,
    QvsdcKernel,
    MastrtKernel,
    DiscoveKernel,
    AmexKernel,
    JCBKernel,
    MirKernel,
    RupayKernel
}
