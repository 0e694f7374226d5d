package com.sunmi.peripheral.printer;

/** Stand-in for the SUNMI printer library's binding failure. */
public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
