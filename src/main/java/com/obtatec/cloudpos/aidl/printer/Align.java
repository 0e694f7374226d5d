package com.obtatec.cloudpos.aidl.printer;

/** Horizontal placement of a text line on the paper. */
public enum Align {
    LEFT, CENTER, RIGHT
}
