/*
 * Holds the header block of the XML message: the VERSION, AUTH, TYPE and ID elements. Jackson
 * fills it through the no-argument constructor, or callers build it with the four-argument one.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class Head {

    @JacksonXmlProperty(localName = "VERSION")
    private String version;
    @JacksonXmlProperty(localName = "AUTH")
    private String auth;
    /**
     * The TYPE element is read into an ExchangeState value rather than kept as plain text.
     */
    @JacksonXmlProperty(localName = "TYPE")
    private ExchangeState state;
    @JacksonXmlProperty(localName = "ID")
    private String id;

    public Head() {
    }

    public Head(String version, String auth, ExchangeState state, String id) {
        this.version = version;
        this.auth = auth;
        this.state = state;
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public String getAuth() {
        return auth;
    }

    public ExchangeState getState() {
        return state;
    }

    public String getId() {
        return id;
    }

}
