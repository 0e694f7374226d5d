/*
 * Extends the request tail with the ERROR and DESC elements that Jackson maps from the response
 * XML; the values are set only through the constructor or by Jackson.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * TAIL of a response (RSP): the hex signature, the response code (0 success, see ASAPRespCodes)
 * and its description.
 */
public class ResponseTail extends Tail {

    @JacksonXmlProperty(localName = "ERROR")
    private int error;

    @JacksonXmlProperty(localName = "DESC")
    private String description;

    /**
     * The no-argument constructor lets Jackson build the object before filling its fields.
     */
    public ResponseTail() {
    }

    public ResponseTail(String sign, int error, String description) {
        super(sign);
        this.error = error;
        this.description = description;
    }

    public int getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }
}
