/*
 * Declares a USB port contract: open and close it, write bytes, read a given length within a
 * timeout, and obtain server or client ports.
 */
package com.torrovik.asap;

import com.torrovik.asap.exception.UsbPortException;

public interface IUsbPort {
    void open() throws UsbPortException;
    void close() throws UsbPortException;
    boolean isOpen();
    void write(byte[] src) throws UsbPortException;
    byte[] read(int timeout, int readLength) throws UsbPortException;
    IUsbPort getServer();
    IUsbPort getClient();
}
