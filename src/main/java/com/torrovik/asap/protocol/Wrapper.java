/*
 * Serializes a protocol envelope of HEAD and BODY elements to XML and pulls the inner BODY markup
 * back out, using two Jackson XML mappers. The mappers are created on first use and shared by all
 * wrappers. A single static API version is shared too; it selects the field class and decides how
 * xmlBody gets its text. createMappers builds both mappers ahead of time with a request and
 * response round trip.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.utils.XMLUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Wrapper<T extends IField> {
    private final static String TAG = "com.torrovik.asap.protocol.Wrapper";
    private static XmlMapper objectMapperSerialization;
    private static XmlMapper objectMapperDeserialization;

    /**
     * Shared by every wrapper, so changing it affects xmlBody and getFieldClass for all later
     * calls.
     */
    private static API version = API.VERSION_ASNC_FIELD_V2;

    public static API getVersion() {
        return version;
    }

    public static void setVersion(API version) {
        Wrapper.version = version;
    }

    @JacksonXmlProperty(localName = "HEAD")
    protected Head head;

    /**
     * If the parsed BODY is null, Jackson assigns an empty Body instead, so body is not left null
     * after deserialization.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    @JacksonXmlProperty(localName = "BODY")
    protected Body<T> body;

    /**
     * Raw XML that xmlBody reads the body from under the V2 versions. It falls back to serializing
     * body when this is null.
     */
    protected String dataXML;

    public String getDataXML() {
        return dataXML;
    }

    public void setDataXML(String dataXML) {
        this.dataXML = dataXML;
    }

    public Head getHead() {
        return head;
    }

    public Body<T> getBody() {
        return body;
    }

    public String toXmlString() throws FieldFormatException {
        String xml;
        try {
            xml = getXmlMapperSerialization().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // The Jackson cause is dropped; only this message reaches the caller.
            throw new FieldFormatException("Cannot generate XML");
        }
        return xml;
    }

    public String xmlBody() throws FieldFormatException {
        String xml = dataXML;
        String bodyXml;
        try {
            bodyXml = getXmlMapperSerialization().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw new FieldFormatException("Cannot generate XML body");
        }
        // Both V1 versions return the serialized body as it is and ignore dataXML.
        if (getVersion() == API.VERSION_SYNC_FIELD_V1 || getVersion() == API.VERSION_ASNC_FIELD_V1) {
            return bodyXml;
        }
        if (xml == null) {
            xml = bodyXml;
        }
        // Uppercasing makes the tag search case-insensitive, so "<body>" also matches.
        int start = xml.toUpperCase(java.util.Locale.ROOT).indexOf("<BODY>");
        if (start == -1) {
            // A missing tag yields an empty string rather than an exception.
            return "";
        }
        // 6 is the length of "<BODY>". For "<X><BODY>a</BODY></X>", start goes from 3 to 9, end is
        // 10, and the result is "a".
        start += 6;
        // The search begins after the opening tag, so the first closing tag after it is used.
        int end = xml.toUpperCase(java.util.Locale.ROOT).indexOf("</BODY>", start);
        if (end == -1) {
            return "";
        }
        return xml.substring(start, end);
    }


    protected static XmlMapper getXmlMapperSerialization() {
        if (objectMapperSerialization == null) {
            objectMapperSerialization = XMLUtils.createMapper();
            // Writes fields directly and ignores getters, setters and creators, so output follows
            // the annotated fields.
            objectMapperSerialization.setVisibility(objectMapperSerialization.getSerializationConfig().getDefaultVisibilityChecker()
                    .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                    .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));

        }
        return objectMapperSerialization;
    }

    protected static XmlMapper getXmlMapperDeserialization() {
        if (objectMapperDeserialization == null) {
            objectMapperDeserialization = XMLUtils.createMapper();
            // Elements with no matching property are skipped instead of failing the parse.
            objectMapperDeserialization.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return objectMapperDeserialization;
    }

    /**
     * Creates both mappers and warms them up with a sample request and response round trip.
     */
    public static void createMappers() {
        // Both calls come before the round trip so that the mappers exist before any wrapper uses
        // them.
        getXmlMapperSerialization();
        getXmlMapperDeserialization();
        try {
            List<Body.Field_V2> l = new ArrayList<>();
            Body.Field_V2 f = new Body.Field_V2(0, Format.STR, "", "", "");
            l.add(f);
            Wrapper<Body.Field_V2> requestWrapper = new RequestWrapper<>(new Head("", "", ExchangeState.INIT, ""), new Body<>(l), new Tail(""));
            String requestXml = requestWrapper.toXmlString();
            Wrapper<Body.Field_V2> responseWrapper = new ResponseWrapper<>(new Head("", "", ExchangeState.INIT, ""), new Body<>(l), new ResponseTail("", 0, ""));
            String responseXml = responseWrapper.toXmlString();
            RequestWrapper.fromData(requestXml.getBytes(StandardCharsets.UTF_8));
            ResponseWrapper.fromResult(responseXml.getBytes(StandardCharsets.UTF_8));
        } catch (FieldFormatException e) {
            e.printStackTrace();
        }
    }

    public static Class<? extends IField> getFieldClass() {
        // Either V1 version maps to Body.Field.
        if (version == API.VERSION_SYNC_FIELD_V1 || version == API.VERSION_ASNC_FIELD_V1)
            return Body.Field.class;
        return Body.Field_V2.class;
    }
}
