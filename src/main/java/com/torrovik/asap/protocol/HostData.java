/*
 * Holds an HTTP exchange as address, method, header, a byte body and an integer error code. It can
 * present the body as UTF-8 text, as Base64 text or inside a one-line summary.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

public class HostData {
    private String address;
    private String method;
    private String header;
    private byte[] data;
    /**
     * Set to zero by each constructor that takes no error argument; ERROR_EXCHANGE_DATA_NULL and
     * ERROR_EXCHANGE_TIMEOUT are the named non-zero codes.
     */
    private int error;

    public static int ERROR_EXCHANGE_DATA_NULL = 9;
    public static int ERROR_EXCHANGE_TIMEOUT   = 10;

    public HostData(String address, String method, String header, String data) {
        this.address = address;
        this.method = method;
        this.header = header;
        // The text body is stored as its UTF-8 bytes; a null string throws NullPointerException
        // here.
        this.data = data.getBytes(StandardCharsets.UTF_8);
        this.error = 0;
    }

    public HostData(String address, String method, String header, String data, int error) {
        this.address = address;
        this.method = method;
        this.header = header;
        this.data = data.getBytes(StandardCharsets.UTF_8);
        this.error = error;
    }

    public HostData(String address, String method, String header, byte[] data) {
        this.address = address;
        this.method = method;
        this.header = header;
        // A null byte body becomes an empty array, so the getters never return null on this path.
        // A non-null body is cloned, so later writes to the caller's array do not reach this
        // object.
        if (data != null) {
            this.data = data.clone();
        } else {
            this.data = "".getBytes(StandardCharsets.UTF_8);
        }
        this.error = 0;
    }

    public HostData(String address, String method, String header, byte[] data, int error) {
        this.address = address;
        this.method = method;
        this.header = header;
        if (data != null) {
            this.data = data.clone();
        } else {
            this.data = "".getBytes(StandardCharsets.UTF_8);
        }
        this.error = error;
    }

    public String getAddress() {
        return address;
    }

    public String getMethod() {
        return method;
    }

    public String getHeader() {
        return header;
    }

    /**
     * Returns the stored array itself, so writes to it change this object's body.
     */
    public byte[] getData() {
        return data;
    }

    public String getDataAsString() {
        return new String(this.data, StandardCharsets.UTF_8);
    }

    public String getDataAsBase64() {
        return Base64.encodeToString(this.data, android.util.Base64.DEFAULT);
    }

    public int getError() {
        return error;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the body as Base64 so binary data stays printable; with Base64.DEFAULT that text
        // may contain line breaks.
        return  "{" +
                "address = " + address +
                "; method = " + method +
                "; header = " + header +
                "; data = " + getDataAsBase64() +
                "; error = " + error +
                "}";
    }
}
