/*
 * Request type with no fields, so FieldsSerializer turns it into an empty field list.
 */
package com.torrovik.asap.protocol;

public class GetDataExchangeRequest {
}
