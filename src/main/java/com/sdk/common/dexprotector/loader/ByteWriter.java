/*
 * Provides writeByte, whose empty body makes every call do nothing.
 */
package com.sdk.common.dexprotector.loader;

public class ByteWriter {

	public void writeByte(int forByte, byte value) {
	}
}
