/*
 * Result of a report request that holds status, command mode, printable text and a unique
 * transaction number, plus the inherited success flag and error reason.
 */
package com.sdk.pos.response;

public class ReportResponse extends Response {
    
    private String trxStatus;
    /**
     * Zero until setCommandMode is called; the value is not checked against any range.
     */
    private int commandMode;
    private String printData;
    private String uniqTrxNumber;
    
    
    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public int getCommandMode() {
        return commandMode;
    }

    public void setCommandMode(int commandMode) {
        this.commandMode = commandMode;
    }

    public String getPrintData() {
        return printData;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }
   
}
