package com.obtatec.cloudpos.aidl.printer;

interface AidlPrinterListener {
    void onError(int errorCode);
    void onPrintFinish();
}
