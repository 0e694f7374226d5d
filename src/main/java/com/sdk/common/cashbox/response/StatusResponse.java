/*
 * Carries a status reply as four string fields on top of what Response holds, each set and read on
 * its own with no checks.
 */
package com.sdk.common.cashbox.response;

public class StatusResponse extends Response {
    private String printData;
    private String debugData1;
    private String respCode;
    private String trxStatus;

    public StatusResponse() {
    }

    public void setDebugData1(String debugData1) {
        this.debugData1 = debugData1;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    @Override
    public String toString() {
        // Builds its text through the getters rather than the fields, so a subclass that overrides
        // a getter changes this output too, and any field left unset prints as null.
        return "StatusResponse(printData=" + this.getPrintData() + ", debugData1=" + this.getDebugData1() + ", respCode=" + this.getRespCode() + ", trxStatus=" + this.getTrxStatus() + ")";
    }

    public String getPrintData() {
        return this.printData;
    }

    public String getDebugData1() {
        return this.debugData1;
    }

    public String getRespCode() {
        return this.respCode;
    }

    public String getTrxStatus() {
        return this.trxStatus;
    }
}
