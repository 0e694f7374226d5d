/*
 * Carries the SIGN element of a message's TAIL for Jackson XML mapping; the no-argument
 * constructor lets Jackson create the object before setting sign.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * TAIL of a request (REQ): the hex signature of the message.
 */
public class Tail {

    @JacksonXmlProperty(localName = "SIGN")
    private String sign;

    public Tail() {
    }

    public Tail(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
