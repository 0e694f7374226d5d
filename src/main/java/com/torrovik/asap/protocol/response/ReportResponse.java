/*
 * Holds the reply to a report request: an optional transaction number, a required command mode,
 * and optional print and debug data. The request-based constructor carries the command mode over
 * from the ReportRequest. Both constructors pass 102 to Response.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.ReportRequest;

public class ReportResponse extends Response {
	@ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
	private String uniqTrxNumber;
    /**
     * The only field here without isMandatory = false.
     */
    @ASAPField(fieldCode = 65, format = Format.INT)
    private int commandMode;
	@ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
	private String printData;
	@ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
	private String debugData1;

	
	@Override
	public String toString() {	
		return "ReportResponse(uniqTrxNumber="+getUniqTrxNumber()+
					", commandMode="+getCommandMode()+
					", printData="+getPrintData()+ 
					", debugData1="+getDebugData1()+")";
	}
	
    public void setCommandMode(int commandMode) {
        this.commandMode = commandMode;
    }
    public void setDebugData1(String debugData1) {
        this.debugData1 = debugData1;
    }
    public void setPrintData(String printData) {
        this.printData = printData;
    }
    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }
    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public int getCommandMode() {
        return commandMode;
    }

    public String getPrintData() {
        return printData;
    }

    public String getDebugData1() {
        return debugData1;
    }



    public ReportResponse() {
		super(102);
	}
	
	/**
	 * A null request returns early and commandMode stays 0. Otherwise the request's commandMode is
	 * copied and the other fields stay null.
	 */
	public ReportResponse(ReportRequest reportReq) {
		super(102);
		if (reportReq == null)
			return;
		commandMode = reportReq.getCommandMode();
	}
}
