/*
 * Maps numeric reason codes 0 to 5 to named constants. fromValue scans all constants and returns
 * null for any other code, such as 6.
 */
package com.torrovik.asap.protocol.response;

public enum ErrorReason {
	CANCELLED_BY_USER_OR_USER_TIMEOUT(0),
	REFUSED_BY_HOST(1),
	REFUSED_BY_TERMINAL(2),
	NO_ERROR(3),
	OTHER_ERROR(4),
	ATTESTATION_REQUIRED(5);
	
	public final int value;
	
	@Override
	public String toString() {
		return "ErrorReason." + name() + "(value="+value+")";
	}
	
	ErrorReason(int value) {
		this.value = value;
	}
	
	public static ErrorReason fromValue(int value) {
		for (ErrorReason e: ErrorReason.values())
			if (e.value == value)
				return e;
		return null;
	}
}
