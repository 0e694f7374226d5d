/*
 * Mutable holder of a currency's title, integer exponent and code. It is filled either by the
 * three-argument constructor or by the no-argument constructor plus setters. No validation is
 * done, so any field may stay null or zero.
 */
package com.sdk.common.entities;

public class Currency {

    private String title;
    private int exponent;
    private String code;

    public void setCode(final String code) {
        this.code = code;
    }

    public void setExponent(final int exponent) {
        this.exponent = exponent;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public Currency(final String title, final int exponent, final String code) {
        this.title = title;
        this.exponent = exponent;
        this.code = code;
    }

    public Currency() {
    }

    public String getTitle() {
        return title;
    }

    public int getExponent() {
        return exponent;
    }

    public String getCode() {
        return code;
    }
}
