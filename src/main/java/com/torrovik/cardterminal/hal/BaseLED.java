package com.torrovik.cardterminal.hal;

/**
 * Interface for showing LED indicator on a card terminal device with {@link #controlLED(LED_TYPE, LED_COLOR)}
 */

public interface BaseLED {
    /**
     * Led types
     */
    enum LED_TYPE {
        /**
         * The int values are the same codes that controlLED(int, int) takes.
         */
        LED_MAIN(0),
        LED_CTLS_1(1),
        LED_CTLS_2(2),
        LED_CTLS_3(3),
        LED_CTLS_4(4);

        private final int value;

        LED_TYPE(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null when no constant has the given code.
         */
        public static BaseLED.LED_TYPE fromIntValue(int val) {
            for (BaseLED.LED_TYPE type : BaseLED.LED_TYPE.values()) {
                if(type.getValue() == val) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Led colors
     */
    enum LED_COLOR {
        /**
         * LED_OFF is 0, so passing color 0 turns the LED off.
         */
        LED_OFF(0),
        LED_GREEN(1),
        LED_RED(2),
        LED_YELLOW(3),
        LED_BLUE(4);

        private final int value;

        LED_COLOR(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null when no constant has the given code.
         */
        public static BaseLED.LED_COLOR fromIntValue(int val) {
            for (BaseLED.LED_COLOR type : BaseLED.LED_COLOR.values()) {
                if(type.getValue() == val) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Determine capures of LED indicator which may be present on pos/card terminal
     * @return true for LED indicator presence, false otherwise
     */
    boolean hasLED();

    /**
     * Establish color for LED indicator
      * @param type type of LED
     * @param color color for underlying LED
     */
    void controlLED(int type, int color);

    /**
     * Establish color for LED indicator
     * @param type type of LED
     * @param color color for underlying LED
     */
    void controlLED(BaseLED.LED_TYPE type, BaseLED.LED_COLOR color);
}
