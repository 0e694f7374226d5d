/*
 * Integer response codes grouped by hundreds: 0 to 13 cover success and request format errors,
 * 100s init and certificate chain states, 200s authentication, 300 signatures, and 400s whether a
 * data exchange is needed.
 */
package com.torrovik.asap.protocol;

public class ASAPRespCodes {
    public static final int SUCCESS = 0;
    public static final int INCORRECT_XML_FORMAT = 1;
    public static final int UNSUPPORTED_CLIENT_VERSION = 10;
    public static final int INCORRECT_AUTH_FIELD = 11;
    public static final int INCORRECT_TYPE_FIELD = 12;
    public static final int INCORRECT_ID_FIELD = 13;

    public static final int INIT_NEED_INIT = 100;
    public static final int INIT_CERT_CHAIN_NOT_WHITELISTED = 101;
    public static final int INIT_CERT_CHAIN_INCOMPLETED = 102;
    public static final int INIT_CERT_CHAIN_EXPIRED = 103;

    public static final int AUTH_NEED_AUTH = 200;
    public static final int AUTH_INCORRECT_CHECKSUM = 201;

    public static final int INCORRECT_SIGN = 300;

    public static final int NEED_EXCHANGE = 400;
    public static final int NOT_NEED_EXCHANGE = 401;
}
