package com.torrovik.cardterminal.hal;

/**
 * Interface for displaying texts or images on customer screen with PINPAD device.<br/>
 * This functionality is available for mPOS devices and for device with external PINPAD.
 */

public interface BaseCustomerScreen {

    /**
     * Message codes for the customer screen; getValue gives the int code and fromIntValue maps it
     * back.
     */
    enum CustomerScreenMsg {
        /**
         * The annotation is attached only to the first constant.
         */
        @SuppressWarnings("MagicNumber")
        MSG_PINPAD_CLEAR(0),
        MSG_PINPAD_WELCOME(1),
        MSG_PINPAD_WAIT(2),
        MSG_PINPAD_TAP_A_CARD(3),
        MSG_PINPAD_ENTER_PIN(4),
        MSG_PINPAD_SUCCESS(5),
        MSG_PINPAD_DECLINE(6),
        MSG_PINPAD_BALANCE(7);

        private final int value;

        CustomerScreenMsg(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; an unknown code gives null, not an exception.
         */
        public static CustomerScreenMsg fromIntValue(int val) {
            for (CustomerScreenMsg type : CustomerScreenMsg.values()) {
                if(type.getValue() == val) {
                    return type;
                }
            }
            // Callers must handle null for a code with no matching constant.
            return null;
        }
    }

    /**
     * Display rusiified text string.
     * <p>
     * <b>Note</b>: This function format text string to pinpad and delete non-cyrillic symbols. Use displayTextAtLine for display english text on pinpad.
     * @param text english text string.
     */
    void displayTextCP1251(final String text);

    /**
     * Display text string on lineIndex.
     * <p>
     * <b>Note</b>: Zero-based index. Result of getNumberOfLines() - 1 is max index value.
     * @param text text string.
     * @param lineIndex line number.
     */
    void displayTextAtLine(final String text, int lineIndex);

    /**
     * Get number of lines.
     * @return number of lines.
     */
    byte getNumberOfLines();

    /**
     * Get line line width.
     * @return line line width.
     */
    byte getLineWidth();

    /**
     * Display iamge.
     * @param msgCode code of display function.
     * @param noShadow use/not shadow.
     * @param shadowIndex index code of shadow.
     */
    void displayBitmap(CustomerScreenMsg msgCode, boolean noShadow, int shadowIndex);

    /**
     * Display waiting for enter card text.
     */
    void displayEnterCard(final String paymentSystemName);

    /**
     * Display DECLINE text.
     */
    void displayDecline();

    /**
     * Display waiting for enter PIN text.
     */
    void displayEnterPin();

    /**
     * Display WELCOME text.
     */
    void displayWelcomeStr();

    /**
     * Display SUCCESS text.
     */
    void displaySuccess();

    /**
     * Display WAIT text.
     */
    void displayWait();

    /**
     * Clear screen
     */
    void clear();

    /**
     * Clear customer screen
     */
    void clearCustomerScreen();
}
