/*
 * Derives a status code from the current command id and state held by AbstractLogic. The enum
 * gives each status a fixed integer, and its helpers convert between that integer, the constant
 * and translated text keyed by the constant's name. getCurrentState never returns
 * WAITING_FOR_CASHIER_ACTION, CARD_WAS_REMOVED or EMV_MULTI_AIDS, so those exist only for the
 * conversions.
 */
package com.sdk.common;

public class LastStatMessageCode {
    public static MessageCode getCurrentState(){
        String currentCommandId = AbstractLogic.getInstance().getCurrentCommandId();
        String currentCommandState = AbstractLogic.getInstance().getCurrentCommandState();
        boolean isEnterPinFragment = AbstractLogic.getInstance().isEnterPinFragment();

        // The PIN check comes first, and an active enter-pin fragment wins whatever the id and
        // state are.
        if ((currentCommandId.equals("ENTER_PIN") && currentCommandState.equals("BEFORE")) || isEnterPinFragment){
            return MessageCode.PIN_ENTRY_IS_NEEDED;
        }else if ((currentCommandId.equals("IDLE") && currentCommandState.equals("BEFORE"))) {
            // The IDLE/BEFORE case gives the same code as the fallback below.
            return MessageCode.STATUS_CODE_IS_NOT_AVAILABLE;
        }else if ((currentCommandId.equals("READ_CARD") && currentCommandState.equals("AFTER"))){
            return MessageCode.CARD_WAS_READ;
        }else if ((currentCommandId.equals("BEGIN_EMV_TRX") && currentCommandState.equals("BEFORE"))){
            return MessageCode.USE_A_CHIP_CARD;
        }else if ((currentCommandId.equals("BEGIN_EMV_TRX") && currentCommandState.equals("AFTER"))){
            return MessageCode.AUTH_IN_PROGRESS;
        }else if ((currentCommandId.equals("PRINT") && currentCommandState.equals("BEFORE"))){

            return MessageCode.PRINTING_RECEIPT;
        }

        // Any pair not matched above, such as READ_CARD/BEFORE, reports no status.
        return MessageCode.STATUS_CODE_IS_NOT_AVAILABLE;

    }

    public  enum MessageCode {
        STATUS_CODE_IS_NOT_AVAILABLE(0),
        CARD_WAS_READ(1),
        USE_A_CHIP_CARD(2),
        AUTH_IN_PROGRESS(3),
        WAITING_FOR_CASHIER_ACTION(4),
        PRINTING_RECEIPT(5),
        PIN_ENTRY_IS_NEEDED(6),
        CARD_WAS_REMOVED(7),
        EMV_MULTI_AIDS(8);

        private final int value;

        MessageCode(int value) { this.value = value; }

        public int getValue() { return value; }

        /**
         * Linear scan over the constants; returns null for an unknown value, for example 9.
         */
        public static MessageCode fromIntValue (int intValue) {
            for (MessageCode v : values())
                if (v.getValue() == intValue) return v;
            return null;
        }

        /**
         * Looks up text by the constant's name: 5 uses the Translator key "PRINTING_RECEIPT".
         * Unknown values give null.
         */
        public static String stringFromIntValue (int intValue) {
            if (intValue == STATUS_CODE_IS_NOT_AVAILABLE.value) return Translator.getInstance().get(STATUS_CODE_IS_NOT_AVAILABLE.name());
            if (intValue == CARD_WAS_READ.value) return Translator.getInstance().get(CARD_WAS_READ.name());
            if (intValue == USE_A_CHIP_CARD.value) return Translator.getInstance().get(USE_A_CHIP_CARD.name());
            if (intValue == AUTH_IN_PROGRESS.value) return Translator.getInstance().get(AUTH_IN_PROGRESS.name());
            if (intValue == WAITING_FOR_CASHIER_ACTION.value) return Translator.getInstance().get(WAITING_FOR_CASHIER_ACTION.name());
            if (intValue == PRINTING_RECEIPT.value) return Translator.getInstance().get(PRINTING_RECEIPT.name());
            if (intValue == PIN_ENTRY_IS_NEEDED.value) return Translator.getInstance().get(PIN_ENTRY_IS_NEEDED.name());
            if (intValue == CARD_WAS_REMOVED.value) return Translator.getInstance().get(CARD_WAS_REMOVED.name());
            if (intValue == EMV_MULTI_AIDS.value) return Translator.getInstance().get(EMV_MULTI_AIDS.name());
            return null;
        }
    }
}
