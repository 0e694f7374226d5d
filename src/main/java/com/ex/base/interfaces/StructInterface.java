/*
 * Implemented by beans such as TimeUser; size should equal the length of the array that toBytes
 * returns.
 */
package com.ex.base.interfaces;

/**
 * A Java bean laid out as the C structure the PIN pad library passes: toBytes gives the structure
 * bytes (with its alignment padding), toBean reads them back, size is the structure's byte size.
 */
public interface StructInterface {

    byte[] toBytes();

    void toBean(byte[] data);

    int size();
}
