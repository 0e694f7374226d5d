/*
 * Models the RSP XML message with head, body and a ResponseTail. fromResult parses UTF-8 bytes
 * into a wrapper typed by Wrapper.getFieldClass() and keeps the raw text in dataXML. getBytes and
 * getString turn the wrapper back into XML bytes or their hex form, and isWaitResponse inspects
 * the body.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.utils.HexUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@JacksonXmlRootElement(localName = "RSP")
public class ResponseWrapper<T extends IField> extends Wrapper<T> {

    @JacksonXmlProperty(localName = "TAIL")
    private ResponseTail tail;

    public ResponseWrapper() {}

    public ResponseWrapper(Head head, Body<T> body, ResponseTail tail) {
        this.head = head;
        this.body = body;
        this.tail = tail;
    }

    @SuppressWarnings({"ThrowableNotThrown", "unchecked", "rawtypes"})
    public static <T extends IField> ResponseWrapper<T> fromResult(byte[] data) throws FieldFormatException {

        if (data == null) throw new FieldFormatException("Empty response (null)");

        ResponseWrapper responseWrapper;
        String dataString;
        try {
            dataString = new String(data, StandardCharsets.UTF_8);
            // Only Body.Field and Body.Field_V2 are recognised; any other field class sets
            // responseWrapper to null, and FieldFormatException is then thrown.
            if (Body.Field.class.equals(getFieldClass())) {
                responseWrapper = getXmlMapperDeserialization().readValue(dataString, new TypeReference<ResponseWrapper<Body.Field>>() {});
            } else if (Body.Field_V2.class.equals(getFieldClass())) {
                responseWrapper = getXmlMapperDeserialization().readValue(dataString, new TypeReference<ResponseWrapper<Body.Field_V2>>() {});
            } else {
                responseWrapper = null;
            }

            if (responseWrapper == null) throw new FieldFormatException("ResponseWrapper is (null)");

            responseWrapper.dataXML = dataString;
            return (ResponseWrapper<T>) responseWrapper;
        } catch (IOException e) {
            // Unlike RequestWrapper.fromData, this keeps the IOException as the cause.
            throw new FieldFormatException("Cannot parse XML response", e);
        }
    }

    public ResponseTail getTail() {
        return tail;
    }

    /**
     * If toXmlString throws ASAPException, the result is an empty array instead of an exception.
     * The text is encoded with the platform default charset.
     */
    public byte[] getBytes() {
        String tmp;
        try {
            tmp = this.toXmlString();
        } catch (ASAPException e) {
            tmp = "";
        }

        return tmp.getBytes();
    }

    public String getString() {
        // Hex text of the same bytes, so a failed serialization gives an empty string.
        return HexUtils.bytesToHexString(getBytes());
    }

    /**
     * Checks whether field 25 is present and holds the value 21, marking a response that waits for a further one.
     */
    public boolean isWaitResponse() {
      return this.body.hasField(25) && String.valueOf(21).equals(this.body.getData(25));
    }
}
