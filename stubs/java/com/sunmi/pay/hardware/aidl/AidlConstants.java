package com.sunmi.pay.hardware.aidl;

/** Stand-in for the SUNMI pay SDK's constants: the card types, as bits of a card type mask. */
public class AidlConstants {

    public enum CardType {
        MAGNETIC(1), IC(2), NFC(4), PSAM0(8), SAM1(16), MIFARE_DESFIRE(32);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
