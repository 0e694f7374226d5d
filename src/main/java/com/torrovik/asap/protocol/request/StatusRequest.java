/*
 * Request whose only field is operation code 31, sent as field 25.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import lombok.Getter;
import lombok.ToString;

import static com.torrovik.asap.protocol.Format.INT;

@ToString
public class StatusRequest extends Request {



    /**
     * No setter is generated, so the code stays 31.
     */
    @Getter
    @ASAPField(fieldCode = 25, format = INT)
    private int operationCode = 31;



    public StatusRequest() {
    }

}
