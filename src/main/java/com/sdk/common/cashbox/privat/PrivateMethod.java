/*
 * Enumerates the method names exchanged with the private cashbox, each tied to its
 * PrivateDictionary string. Gson uses the @SerializedName strings when it reads or writes a
 * request's method field, while getValue and fromStringValue give the same mapping to code that
 * works with raw strings.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.SerializedName;

public enum PrivateMethod {
    /**
     * The annotation and the constructor argument use the same constant for each entry, so Gson's
     * name and the value field agree.
     */
    @SerializedName(PrivateDictionary.PING_DEVICE)
    PING_DEVICE(PrivateDictionary.PING_DEVICE),

    @SerializedName(PrivateDictionary.SERVICE_MESSAGE)
    SERVICE_MESSAGE(PrivateDictionary.SERVICE_MESSAGE),

    @SerializedName(PrivateDictionary.PURCHASE)
    PURCHASE(PrivateDictionary.PURCHASE),

    @SerializedName(PrivateDictionary.REFUND)
    REFUND(PrivateDictionary.REFUND),

    @SerializedName(PrivateDictionary.WITHDRAWAL)
    WITHDRAWAL(PrivateDictionary.WITHDRAWAL),

    @SerializedName(PrivateDictionary.CHECK_CONNECTION)
    CHECK_CONNECTION(PrivateDictionary.CHECK_CONNECTION),

    @SerializedName(PrivateDictionary.GET_BALANCE)
    GET_BALANCE(PrivateDictionary.GET_BALANCE),

    @SerializedName(PrivateDictionary.VERIFY)
    VERIFY(PrivateDictionary.VERIFY),

    @SerializedName(PrivateDictionary.GET_TERMINAL_INFO)
    GET_TERMINAL_INFO(PrivateDictionary.GET_TERMINAL_INFO),

    @SerializedName(PrivateDictionary.SERVICE_GENERIC)
    SERVICE_GENERIC(PrivateDictionary.SERVICE_GENERIC),

    @SerializedName(PrivateDictionary.PRINT_HTML)
    PRINT_HTML(PrivateDictionary.PRINT_HTML),

    @SerializedName(PrivateDictionary.VERIFY_COPY)
    VERIFY_COPY(PrivateDictionary.VERIFY_COPY),

    @SerializedName(PrivateDictionary.READ_CARD_BANK)
    READ_CARD_BANK(PrivateDictionary.READ_CARD_BANK),

    @SerializedName(PrivateDictionary.READ_CARD_DISCOUNT)
    READ_CARD_DISCOUNT(PrivateDictionary.READ_CARD_DISCOUNT),

    @SerializedName(PrivateDictionary.AUDIT)
    AUDIT(PrivateDictionary.AUDIT);

    private final String value;
    PrivateMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan with exact, case-sensitive equals: "Purchase" gives PURCHASE, "purchase" gives
     * null, and a null argument also gives null because equals(null) is false.
     */
    public static PrivateMethod fromStringValue(String value) {
        for (PrivateMethod privateMethod : values()) {
            if (privateMethod.value.equals(value)) {
                return privateMethod;
            }
        }
        // Callers must check for null before using the result.
        return null;
    }
}
