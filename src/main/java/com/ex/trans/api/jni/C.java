package com.ex.trans.api.jni;

/**
 * Short name the callers use for the byte/word codec.
 */
public class C extends ByteArrayCodec {
}
