/*
 * Lists network failure kinds, each with a numeric value, all reported under the network error
 * module.
 */
package com.torrovik.common.exceptions;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum NetworkErrors implements ErrorCode {

    SOCKET_TIMEOUT(1),
    CONNECTION(2),
    SOCKET(3),
    CONNECTION_SHUTDOWN(4),
    EMPTY_RESPONSE(5),
    UNKNOWN_HOST(6),
    SSL_PEER_UNVERIFIED(7),
    SSL_HANDSHAKE(8),
    SSL_PROTOCOL(9),
    SSL(10),
    ROUTE(11),
    UNKNOWN_SERVICE(12),
    RUNTIME(13),
    NETWORK(14),
    NOT_INITIALIZED(15),
    HTTP_ERROR(16),
    JSON_SYNTAX(17),
    ARIA_INCORRECT_MAC(18);

    private final int code;

    NetworkErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_NETWORK;
    }

    @Override
    public int getValue() {
        return this.code;
    }


    @Override
    public String code() {
        // Joins module and value into one number: if the module value were 3, SOCKET would give
        // "3003". Values stay below 1000, so the two parts never overlap.
        return  String.valueOf(this.getModuleCode().getValue() * 1000 + this.getValue());
    }



    //Search if exist a error with this name
    public static NetworkErrors loookup(String name){
        // Exact, case-sensitive match on the constant name. Unlike valueOf, it returns null
        // instead of throwing for an unknown name.
        for (NetworkErrors errorCode : NetworkErrors.values()){
            if (errorCode.name().equals(name)){
                return errorCode;
            }
        }
        return null;

    }

}
