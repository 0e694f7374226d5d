/*
 * Request subtype with no fields of its own, only the inherited callback.
 */
package com.torrovik.asap.protocol.request;

import lombok.ToString;

@ToString
public class ExchangeRequest extends Request{

}
