package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;

import java.util.Arrays;

/**
 * Interface for a CardReader hardware.
 */
public interface BaseCardReader {

    /**
     * Status for an action on Card reader.
     */
    static final int STATUS_SUCCESS = 0;
    /**
     * Both status codes are plain ints; callers compare the result of resetICC against these
     * values.
     */
    static final int STATUS_ERROR = 1;

    /**
     * Container for data obtained by reading ATR (Answer to Reset) for a contact/ICC card.
     */
    class AtrData {
        /**
         * Fixed buffer capacity in bytes; setLength records how many of these bytes hold the ATR.
         */
        private static final int MAX_ATR_LEN = 33;

        private int length;
        /**
         * Allocated once at full size and returned by reference, so a caller fills it in place and
         * the bytes past length carry no meaning.
         */
        private byte[] atrData = new byte[MAX_ATR_LEN];

        public AtrData(){}

        public byte[] getAtrData() {
            return atrData;
        }

        public int getLength() {
            return length;
        }

        /**
         * Set length for ATR (Answer To Rest) data
         * @param length - data length
         */
        public void setLength(int length) {
            // No check against MAX_ATR_LEN is made here; a length above 33 is stored as given.
            this.length = length;
        }
    }

    /**
     * Container for magnetic card data
     */
    public class MagneticCardInfo {
        /**
         * Buffer sizes in bytes for each track; longer input is cut to these lengths by the
         * setters.
         */
        private static final int MAX_TRACK1 = 120;
        private static final int MAX_TRACK2 = 40;
        private static final int MAX_TRACK3 = 180;
        private byte[] track1 = new byte[MAX_TRACK1];
        private byte[] track2 = new byte[MAX_TRACK2];
        private byte[] track3 = new byte[MAX_TRACK3];

        /**
         * Starts with zero-filled buffers so unused tail bytes of each track read as zero.
         */
        public MagneticCardInfo() {
            clear();
        }

        /**
         * Returns the internal array itself, so changes made by the caller show up in this object.
         */
        public byte[] getTrack1() {
            return track1;
        }

        public byte[] getTrack2() {
            return track2;
        }

        public byte[] getTrack3() {
            return track3;
        }

        public void setTrack1(byte[] track1) {
            // Copies into the existing buffer from offset 0; shorter input leaves the old bytes
            // after it in place, e.g. 30 bytes written over a 40-byte track keep bytes 30 to 39
            // from before.
            if (track1.length <= MAX_TRACK1)
                System.arraycopy(track1, 0, this.track1, 0, track1.length);
            else
                System.arraycopy(track1, 0, this.track1, 0, this.track1.length);
        }

        public void setTrack2(byte[] track2) {
            if (track2.length <= MAX_TRACK2)
                System.arraycopy(track2, 0, this.track2, 0, track2.length);
            else
                System.arraycopy(track2, 0, this.track2, 0, this.track2.length);
        }

        public void setTrack3(byte[] track3) {
            if (track3.length <= MAX_TRACK3)
                System.arraycopy(track3, 0, this.track3, 0, track3.length);
            else
                System.arraycopy(track3, 0, this.track3, 0, this.track3.length);
        }

        public void clear() {
            // Replaces the arrays rather than zeroing them, so arrays handed out earlier by the
            // getters keep their old content.
            track1 = new byte[MAX_TRACK1];
            track2 = new byte[MAX_TRACK2];
            track3 = new byte[MAX_TRACK3];
        }

        @Override
        public String toString() {
            // Prints the full fixed-size buffers, including the zero padding after the track data.
            return "BaseCardReader.MagneticCardInfo"
                    + "(track1=" + Arrays.toString(getTrack1())
                    + ", track2=" + Arrays.toString(getTrack2())
                    + ", track3=" + Arrays.toString(getTrack3())
                    + ")";
        }
    }

    /**
     * Returns true if card terminal has ICC (contact card reader)
     * @return
     */
    boolean isICC();

    /**
     * Returns true if card terminal has CTLS (for contactless card payments)
     * @return
     */
    boolean isCTLS();

    /**
     * Returns true if card terminal has Magnetic stripe reader
     * @return
     */
    boolean isMagneticStripe();

    /**
     * Determine if a card has been tapped.
     * @return true if card is tapped, false otherwise.<br>
     * You should consider a CTLS transaction terminated if and only if tis method returns false.
     */
    boolean ctlsCardTapped() throws CardReaderException;

    /**
     * Determine if a card is present for ICC.<br>
     * This method would not block.<br>
     * @return true if a card is present for ICC<br>false otherwise
     */
    boolean cardInside() throws CardReaderException;

    /**
     * Determine if a card is inserted for ICC
     * @return
     * @throws CardReaderException
     */
    boolean cardInserted() throws CardReaderException;

    /**
     * Determine if a hold card swipe has been tapped.
     * @return true if card is swiped, false otherwise.<br>
     * You should consider a Magnetic transaction terminated if and only if tis method returns false.
     */
    boolean magneticCardSwiped() throws CardReaderException;

    /**
     * Turn on the reader. <br>You should turn on the reader otherwise any operation you make would fail.
     * @param context - android-based Context
     * @param mode of reader by which sub system it should de enabled: ICC, Magnetic, CTLS
     * @throws CardReaderException
     */
    void enable(Context context, boolean magnetic, boolean icc, boolean ctls) throws CardReaderException;

    /**
     * Turn off the card reader. <br>You don't want to have a card reader permanently in on state
     * even if you are not about to use the reader, the thase the hardware interface would be blocked for other applications.
     * @throws CardReaderException
     */
    void disable() throws CardReaderException;

    /**
     * Reset the ICC card and ATR (Answer To Reset).<br>
     * For CTLS only status would be returned(STATUS_SUCCESS)
     * @return status of the action
     * @throws CardReaderException
     */
    int resetICC() throws CardReaderException;

    /**
     * Power off the ICC card.
     * @throws CardReaderException
     */
    void powerOffCard() throws CardReaderException;

    /**
     * Exchange command/response (APDU) with card. <br/>
     * For contact card you should pass command instance with field SoftActivate == true
     * @param cmd APDU command
     * @return response data
     * @throws CardReaderException
     */
    int exchangeAPDU(APDUCommand cmd) throws CardReaderException;

    /**
     * Write APDU to terminal log
     * @param command Command to send to the card or card reader.
     * @param finalvar is it a last command in a transaction ?
     */
    void logApdu(final APDUCommand command, boolean finalvar);

    /**
     * Read information from magnetic strip card, if it is present in reader.
     * @throws CardReaderException
     */
    void readMagneticCard(MagneticCardInfo info) throws CardReaderException;

    /**
     * Set on if EMV reader should use sdk side library, otherwise it should use card terminal internal library(e.g. in Sunmi devices)
     * @param context - android-based context
     */
    boolean isEnableContactlessReader(Context context);
}
