/*
 * The field types IsoField uses to choose its coding: numeric and track types pack digits, the
 * BINARY types take hex text, and CHAR and LLVAR/LLLVAR keep text.
 */
package com.tormerix.packet8583.model;

/**
 * Field types of an ISO 8583 message: fixed CHAR (text), NUMERIC (BCD digits) and BINARY;
 * LL/LLL variable text, BCD digits, binary and tracks (length prefix of 2 or 3 digits);
 * BITMAPCHILD, a field that is itself a message with its own bitmap.
 */
public enum IsoType {
    CHAR, NUMERIC, BINARY,
    LLVAR, LLLVAR, LLVAR_NUMERIC, LLLVAR_NUMERIC, LLBINARY, LLLBINARY, LLTRACK, LLLTRACK,
    BITMAPCHILD
}
