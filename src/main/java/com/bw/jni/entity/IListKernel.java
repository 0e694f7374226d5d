/*
 * Implemented by TlvListKernel, whose delete and updata find an item through the subclass's same
 * test; build and parser convert the whole list at once.
 */
package com.bw.jni.entity;

import java.util.List;

/**
 * A list of kernel parameter records kept as one BER-TLV list.
 */
public interface IListKernel<T> {

    void add(T item);

    /** 0 when a matching item was removed, -1 when none matched. */
    int delete(T item);

    List<T> all();

    /** Replaces the matching item: 0, or -1 when none matched. */
    int updata(T item);

    byte[] build();

    List<T> parser(String hex);

    void clear();
}
