package com.obtatec.cloudpos.aidl.pinpad;

/** Events of one PIN entry. */
interface GetPinListener {
    /** The entry was stopped by stopGetPin. */
    void onStopGetPin();
    /** A digit was added or removed; currentLength digits are entered now. */
    void onInputKey(int currentLength, String keyValue);
    void onError(int errorCode);
    /** The PIN was confirmed; pinBlock is the PIN block encrypted under the PIN work key. */
    void onConfirmInput(in byte[] pinBlock);
    void onCancelKeyPress();
}
