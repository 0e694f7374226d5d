/*
 * Models the REQ XML message: the head and body inherited from Wrapper plus a TAIL element.
 * fromData parses raw bytes into a wrapper whose field type follows Wrapper.getFieldClass() and
 * keeps the raw text in dataXML. getResponseWrapper builds the matching RSP message by serializing
 * a response entity into body fields.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@JacksonXmlRootElement(localName = "REQ")
public class RequestWrapper<T extends IField> extends Wrapper<T> {

    private static final String TAG = "com.torrovik.asap.protocol.RequestWrapper";

    @JacksonXmlProperty(localName = "TAIL")
    private Tail tail;

    public RequestWrapper() {
    }

    public RequestWrapper(Head head, Body<T> body, Tail tail) {
        this.head = head;
        this.body = body;
        this.tail = tail;
    }

    public Tail getTail() {
        return tail;
    }

    @Override
    public String toXmlString() throws FieldFormatException {

        try {
            // Any failure of the Jackson mapper, checked or unchecked, is reported as
            // FieldFormatException without its cause.
            return getXmlMapperSerialization().writeValueAsString(this);
        } catch (Exception e) {
            throw new FieldFormatException("Cannot generate XML request");
        }
    }

    @SuppressWarnings({"ThrowableNotThrown", "unchecked", "rawtypes"})
    public static <T extends IField> RequestWrapper<T> fromData(byte[] data) throws FieldFormatException {

        if (data == null) throw new FieldFormatException("Empty request (null)");

        RequestWrapper requestWrapper = null;
        String dataString;
        try {
            // Decoded with the platform default charset.
            dataString = new String(data);
            // The TypeReference is chosen by the configured field class, Body.Field or
            // Body.Field_V2; any other class leaves requestWrapper null, and the next check then
            // rejects the data.
            if (Body.Field.class.equals(getFieldClass())) {
                requestWrapper = getXmlMapperDeserialization().readValue(dataString, new TypeReference<RequestWrapper<Body.Field>>() {});
            } else if (Body.Field_V2.class.equals(getFieldClass())) {
                requestWrapper = getXmlMapperDeserialization().readValue(dataString, new TypeReference<RequestWrapper<Body.Field_V2>>() {});
            }
            if (requestWrapper == null) throw new FieldFormatException("requestWrapper is (null)");
            // Keeps the exact received text alongside the parsed fields.
            requestWrapper.dataXML = dataString;

            return requestWrapper;
        } catch (IOException e) {
            e.printStackTrace();
            throw new FieldFormatException("Cannot parse XML response");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ResponseWrapper<T> getResponseWrapper(Head head, Object responseEntity, ResponseTail tail) {

        List fields = null;

        // A null entity gives an empty body. If FieldsSerializer throws ASAPException, the
        // exception is discarded and the body is built from a null list.
        if (responseEntity != null) {
            try {
                fields = new FieldsSerializer().serialize(responseEntity);
            } catch (ASAPException ignored) {/* nothing to do */}
        } else {
            fields = new ArrayList<>();
        }

        Body<T> body = new Body<>(fields);

        // The head and tail of the response come from the caller, not from this request.
        return new ResponseWrapper<>(head, body, tail);
    }
}
