package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

/**
 * Throws if cardreader must pass authentication
 */
public class NeedAuthException extends ASAPException {
}
