/*
 * ASAP exception with only the implicit no-argument constructor, so its message is null and its
 * code 0.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class NeedDataExchaneException extends ASAPException {
}
