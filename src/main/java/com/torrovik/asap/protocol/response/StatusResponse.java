/*
 * Status reply with operation code 31, adding only optional Base64-format debug and print data to
 * the common Response fields.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

import lombok.Getter;
import lombok.Setter;

@Getter
public class StatusResponse extends Response
{
    @Setter
    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @Setter
    @ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
    private String printData;

    @Override
    public String toString()
    {
        // Shows only these two fields, leaving out the inherited ones.
        return "StatusResponse(debugData1=" + this.getDebugData1() + ", "+
               "printData=" + this.getPrintData() + ")";
    }

    public StatusResponse()
    {
        super(31);
    }
}
