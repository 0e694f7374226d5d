/*
 * Drives the card reader service: enable builds a bitmask of the chosen readers (magnetic,
 * contact, contactless) and starts a card check with a callback. The callback records which reader
 * found a card in atomic flags, along with the detected card type. Callers poll
 * magneticCardSwiped, cardInserted or ctlsCardTapped, then read the stored tracks with
 * readMagneticCard or send APDUs through exchangeAPDU, which targets the last detected card type.
 * disable turns the card off and cancels the check, but only after an enable whose checkCard call
 * did not throw.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getCanonicalName();

    /**
     * Static, so one track store is shared by every CardReader instance; findMagCard fills it and
     * readMagneticCard drains it.
     */
    private static BaseCardReader.MagneticCardInfo magneticCardInfo = new BaseCardReader.MagneticCardInfo();

    private boolean activated = false;
    private boolean enableMagnetic;
    private boolean enableICC;
    private boolean enableCTLS;

    /**
     * Bitmask of the reader types requested in enable; the same mask is passed to checkCard and
     * later to cardOff.
     */
    private int cardType = 0;

    /**
     * Card type reported by the most recent callback; exchangeAPDU sends to this type and uses it
     * to decide whether the response ends with a status word.
     */
    private int lastCardType = 0;

    /**
     * The detection flags are atomic because service callbacks run on a binder thread while
     * callers poll them; enable resets all three.
     */
    private AtomicBoolean checkMagnetic = new AtomicBoolean(false);

    private AtomicBoolean checkICC = new AtomicBoolean(false);

    private AtomicBoolean checkCTLS = new AtomicBoolean(false);

    private ReadCardOptV2 readCardOptV2;

    public CardReader(ReadCardOptV2 readCardOptV2) {
        this.readCardOptV2 = readCardOptV2;
    }

    /**
     * Callback handed to checkCard; only findMagCard and the Ex variants record a detected card.
     */
    private final CheckCardCallbackV2 checkCardCallback = new CheckCardCallbackV2.Stub() {
        @Override
        public void findMagCard(Bundle info) throws RemoteException {
            // A track is stored only when its error code is 0; a track missing from the bundle
            // stays an empty string, so a 0 code with no string stores zero bytes.
            int ret1 = info.getInt("track1ErrorCode");
            int ret2 = info.getInt("track2ErrorCode");
            int ret3 = info.getInt("track3ErrorCode");

            String track1 = "";
            String track2 = "";
            String track3 = "";

            String track1String = info.getString("TRACK1");
            String track2String = info.getString("TRACK2");
            String track3String = info.getString("TRACK3");
            if (track1String != null) {
                track1 = info.getString("TRACK1");
            }
            if (track2String != null) {
                track2 = info.getString("TRACK2");
            }
            if (track3String != null) {
                track3 = info.getString("TRACK3");
            }

            if (ret1 == 0) {
                magneticCardInfo.setTrack1(track1.getBytes());
            }
            if (ret2 == 0) {
                magneticCardInfo.setTrack2(track2.getBytes());
            }
            if (ret3 == 0) {
                magneticCardInfo.setTrack3(track3.getBytes());
            }

            lastCardType = info.getInt("cardType");
            // Set last, so a caller that sees true through magneticCardSwiped also sees the tracks
            // and card type written above.
            checkMagnetic.set(true);
        }

        @Override
        public void findICCardEx(Bundle info) throws RemoteException {
            lastCardType = info.getInt("cardType");
            checkICC.set(true);
        }

        @Override
        public void findRFCardEx(Bundle info) throws RemoteException {
            checkCTLS.set(true);
            lastCardType = info.getInt("cardType");
        }

        @Override
        public void findICCard(String atr) throws RemoteException {

        }

        @Override
        public void findRFCard(String uuid) throws RemoteException {
        }

        @Override
        public void onError(int code, String message) throws RemoteException {

        }

        @Override
        public void onErrorEx(Bundle error) throws RemoteException {
            // Errors are only logged; no flag is set, so pollers keep seeing no card.
            int code = error.getInt("code");
            String msg = error.getString("message");
            msg = "onError:" + msg + " -- " + code;
            Logger.instance().e(TAG, msg);
        }
    };

    @Override
    public void enable(Context context, boolean magneticStripe, boolean icc, boolean ctls) throws CardReaderException {
        Logger.instance().d(TAG, "enable:" + magneticStripe + ", " + icc + ", " + ctls);

        this.enableMagnetic = magneticStripe;
        this.enableICC = icc;
        this.enableCTLS = ctls;

        // Reset before OR-ing, so for example magnetic plus icc gives MAGNETIC|IC with no NFC bit
        // left over from an earlier call.
        this.cardType = 0;

        if (magneticStripe) {
            this.cardType |= AidlConstants.CardType.MAGNETIC.getValue();
        }

        if (icc) {
            this.cardType |= AidlConstants.CardType.IC.getValue();
        }

        if (ctls) {
            this.cardType |= AidlConstants.CardType.NFC.getValue();
        }

        // Cleared before the check starts so a card found during an earlier enable is not reported
        // again.
        checkMagnetic.set(false);
        checkICC.set(false);
        checkCTLS.set(false);

        try {
            // If this throws, activated stays false and a later disable skips cardOff.
            readCardOptV2.checkCard(this.cardType, checkCardCallback, 120);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error enable: " + android.util.Log.getStackTraceString(e));

            throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
        }

        activated = true;
    }

    @Override
    public void disable() throws CardReaderException {
        Logger.instance().d(TAG, "disable");

        // activated is cleared only after both calls succeed; if either throws it stays true and a
        // later disable tries again.
        if (activated) {
            try {
                readCardOptV2.cardOff(cardType);
                readCardOptV2.cancelCheckCard();
                activated = false;
            } catch (RemoteException e) {
                Logger.instance().e(TAG, "Error enable: " + android.util.Log.getStackTraceString(e));

                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
            }
        }
    }

    @Override
    public boolean isMagneticStripe() {
        return true;
    }

    @Override
    public boolean isICC() {
        return true;
    }

    @Override
    public boolean isCTLS() {
        return true;
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        return true;
    }

    /**
     * Copies the three tracks into the caller's object, then calls clear on the shared store; the
     * checkMagnetic flag is not reset here, only by enable.
     */
    @Override
    public void readMagneticCard(MagneticCardInfo info) {
        info.setTrack1(magneticCardInfo.getTrack1());
        info.setTrack2(magneticCardInfo.getTrack2());
        info.setTrack3(magneticCardInfo.getTrack3());

        magneticCardInfo.clear();
    }

    @Override
    public boolean magneticCardSwiped() {
        return checkMagnetic.get();
    }

    @Override
    public boolean ctlsCardTapped() {
        return checkCTLS.get();
    }

    @Override
    public boolean cardInserted() {
        return checkICC.get();
    }

    @Override
    public boolean cardInside() {
        // Reports the same contact-card flag as cardInserted.
        return cardInserted();
    }

    @Override
    public int resetICC() {
        return 0;
    }

    @Override
    public void powerOffCard() {

    }

    @Override
    public void logApdu(APDUCommand apdu, boolean isSimulation) {
        Logger.instance().d(TAG, apdu, new ApduLogFormatter(isSimulation));
    }


    /**
     * Returns 0 on success and 1 when the service reports a negative length or throws; on success
     * the response is split into the APDU's data and status bytes.
     */
    @Override
    public int exchangeAPDU(APDUCommand apdu) {
        // Whether a contact card was detected is passed into buildArrayFromCommand.
        byte[] sendCommand = apdu.buildArrayFromCommand(checkICC.get());

        byte[] recv = new byte[2048];

        byte[] data;

        try {
            Logger.instance().d(TAG, "send:" + ByteUtils.bytesToHexString(sendCommand));

            int len = readCardOptV2.transmitApdu(this.lastCardType, sendCommand, recv);

            if (len < 0) {
                Logger.instance().e(TAG, "transmitApdu failed,code:" + len);
                return 1;
            }

            Logger.instance().d(TAG, "transmitApdu success,recv:" + ByteUtils.bytesToHexString(recv));

            // these card types return the status word in the last two bytes of the response
            if (this.lastCardType == AidlConstants.CardType.NFC.getValue()
                    || this.lastCardType == AidlConstants.CardType.IC.getValue()
                    || this.lastCardType == AidlConstants.CardType.PSAM0.getValue()
                    || this.lastCardType == AidlConstants.CardType.SAM1.getValue()
                    || this.lastCardType == AidlConstants.CardType.MIFARE_DESFIRE.getValue()) {

                // Example: a 4-byte response 01 02 90 00 gives Swa 0x90, Swb 0x00, and data 01 02
                // with length 2.
                data = Arrays.copyOf(recv, len);

                apdu.setSwa(data[len - 2]);
                apdu.setSwb(data[len - 1]);
                apdu.setDataOutLen(len - 2);
                apdu.setDataOut(Arrays.copyOf(data, len - 2));
            } else {
                data = Arrays.copyOf(recv, len);

                // Other card types get no status word here, so both status bytes are 0 and the
                // whole response is the data.
                apdu.setSwa((byte) 0);
                apdu.setSwb((byte) 0);
                apdu.setDataOutLen(data.length);
                apdu.setDataOut(Arrays.copyOf(data, data.length));
            }

            return 0;
        } catch (RemoteException e) {
            return 1;
        }
    }
}
