/*
 * Contract for a body field: a numeric code and its text value.
 */
package com.torrovik.asap.protocol;

public interface IField {
    public int getCode();
    public String getData();
}
