package com.obtatec.cloudpos.struct;

/**
 * Base of the structures that travel to the device service as fixed byte layouts; each subclass
 * writes and reads its own layout.
 */
public abstract class BaseStruct {
}
