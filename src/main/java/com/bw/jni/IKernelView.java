package com.bw.jni;

/**
 * The screen a contactless transaction shows its kernel's messages on.
 */
public interface IKernelView {
}
