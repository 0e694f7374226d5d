package com.sdk.pos;

/**
 * Errors the SDK reports to its caller; onboarding entries follow the certificate set-up steps in
 * order.
 */
public enum SDKErrorCode {
    //Common onboarding error
    ONBOARDING_ERROR,

    //Key pair generation error
    ONBOARDING_KEY_PAIR_GENERATION,

    //Certificate signing request (CSR) generation error
    ONBOARDING_CSR_GENERATION,

    //Certificate download link error
    ONBOARDING_DOWNLOAD_LINK,

    //Certificate download response error
    ONBOARDING_DOWNLOAD_RESPONSE,

    //Error receiving certificates
    ONBOARDING_CERTS_RECEIVE,

    //Certificate authorization error
    ONBOARDING_CERTS_AUTH,

    //The requested result was not received in time
    OPERATION_TIMEOUT,

    //The chain of received certificates is incorrect
    CERT_INCORRECT_CHAIN,

    //Another request is being processed
    OTHER_REQUEST_IN_PROGRESS,

    //Incorrect KEY for data decryption
    INCORRECT_KEY,

    //Sdk is not configured
    NOT_CONFIGURABLE,
    //Package name is missing in the config
    NOT_CONFIGURABLE_PACKAGE_NAME,
    //Wrong Aria address in the SDKConfig
    NOT_CONFIGURABLE_ARIA_ADDRESS,
    //Wrong CA address in the SDKConfig
    NOT_CONFIGURABLE_CA_ADDRESS,
    // Unknown error
    UNKNOWN,
    // Network error
    NETWORK_ERROR
}
