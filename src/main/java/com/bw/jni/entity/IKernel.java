/*
 * Implemented by each parameter record so that TlvListKernel can store and rebuild it.
 */
package com.bw.jni.entity;

/**
 * A kernel parameter record kept as a BER-TLV list: build gives its bytes, parser reads back the
 * hex text of those bytes.
 */
public interface IKernel {

    byte[] build();

    void parser(String hex);
}
