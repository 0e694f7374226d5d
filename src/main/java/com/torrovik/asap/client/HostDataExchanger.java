/*
 * Abstract hook that maps one HostData to another and may throw ASAPException.
 */
package com.torrovik.asap.client;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.HostData;

public abstract class HostDataExchanger {
	public abstract HostData exchange(HostData hostData) throws ASAPException;
}
