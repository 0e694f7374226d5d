/*
 * Reads the first two report bytes into public fields; the no-argument constructor leaves both at
 * 0.
 */
package com.bw.jni.message;

/**
 * The kernel's User Interface Request Data (tag 9F73 of its report, 22 bytes): byte 1 the message
 * to show, byte 2 the reader status.
 */
public class UserInterfaceRequestData {
    public byte MessageIdentifier;
    public byte Status;

    public UserInterfaceRequestData() {
    }

    public UserInterfaceRequestData(byte[] data) {
        // data must hold at least 2 bytes.
        MessageIdentifier = data[0];
        Status = data[1];
    }
}
