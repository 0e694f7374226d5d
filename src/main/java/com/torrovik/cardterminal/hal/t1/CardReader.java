/*
 * Card reading on the t1 terminal goes through three remote services: magnetic stripe, contact
 * chip and contactless. enable opens the requested services and records in flags which ones
 * opened, and disable closes only those. Magnetic reading is asynchronous. The first
 * magneticCardSwiped call starts one search, and its callbacks set flags and cached track data
 * that later calls poll and readMagneticCard copies out. ctlsCardTapped records whether a
 * contactless card is present, and that flag sends exchangeAPDU to the contactless service instead
 * of the chip service until disable clears it.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.magcard.AidlMagCard;
import com.obtatec.cloudpos.aidl.magcard.MagCardListener;
import com.obtatec.cloudpos.aidl.magcard.TrackData;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;

public class CardReader implements BaseCardReader {

    private static final String TAG = CardReader.class.getSimpleName();
    private final AidlMagCard magCard;
    private final AidlICCard icCard;
    private final AidlRFCard ctlsCard;

    /**
     * Holds the tracks from the most recent swipe callback. It is replaced on success, and reset
     * to empty on a track failure or error.
     */
    private MagneticCardInfo cardInfo = new MagneticCardInfo();

    /**
     * Each flag is true only after the matching open returned true, so disable closes only
     * services that actually opened.
     */
    private boolean enableMagnetic = false, enableICC = false, enableCTLS = false;

    /**
     * Set by the search callbacks and cleared by readMagneticCard; this is the value
     * magneticCardSwiped reports.
     */
    private boolean magneticCardSwiped = false;
    /**
     * True while a search is pending, so repeated polling does not start a second search.
     */
    private boolean whaitMagneticCardSwiped = false;
    private boolean magneticCardWasSwiped = false;

    /**
     * Passed to every magnetic search that this class starts.
     */
    private int timeOut = 60000;

    /**
     * Set by ctlsCardTapped and cleared by disable. While it is true, exchangeAPDU talks to the
     * contactless service.
     */
    private boolean contactlessCard;

    public CardReader(AidlMagCard magCard, AidlICCard icCard, AidlRFCard ctlsCard) {
        Logger.instance().i(TAG, "CardReader");
        Logger.instance().i(TAG, "magCard = " + magCard);
        Logger.instance().i(TAG, "icCard = " + icCard);
        Logger.instance().i(TAG, "ctlsСard = " + ctlsCard);
        this.magCard = magCard;
        this.icCard = icCard;
        this.ctlsCard = ctlsCard;
    }

    @Override
    public void enable(Context context, boolean enableMagnetic, boolean enableICC, boolean enableCTLS) throws CardReaderException {
        Logger.instance().i(TAG, "enable enableMagnetic = " + enableMagnetic + " enableICC = " + enableICC + " enableCTLS = " + enableCTLS);
        if (enableMagnetic) {
            enableMagnetic();
        }
        if (enableICC) {
            enableICC();
        }
        if (enableCTLS) {
            enableCTLS();
        }
    }

    @Override
    public void disable() throws CardReaderException {
        Logger.instance().i(TAG, "disable");
        try {
            // This is cleared first, so later APDUs go to the chip service even if a close below
            // fails.
            contactlessCard = false;
            if (enableMagnetic) {
                magCard.stopSearch();
                enableMagnetic = false;
            }
            if (enableICC) {
                icCard.close();
                enableICC = false;
            }
            if (enableCTLS) {
                ctlsCard.close();
                enableCTLS = false;
            }
        } catch (RemoteException e) {
            // A RemoteException skips the closes after it, leaves their flags set, and is only
            // printed.
            e.printStackTrace();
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
        return false;
    }

    @Override
    public boolean magneticCardSwiped() throws CardReaderException {
        // The first call starts a search and returns the current flag right away. Later calls only
        // poll, until a callback clears whaitMagneticCardSwiped and lets the next call search
        // again.
        if (!whaitMagneticCardSwiped) {
            Logger.instance().i(TAG, "magneticCardSwiped");
            whaitMagneticCardSwiped = true;
            try {
                magCard.searchCard(timeOut, new MagCardListener.Stub() {
                    @Override
                    public void onTimeout() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was timeout");
                        // On timeout and cancel, swiped stays false, so the next poll starts a
                        // fresh search.
                        magneticCardSwiped = false;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onSuccess(TrackData trackData) throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was success");
                        // A fresh object is filled on each success, so tracks from an earlier
                        // swipe never mix in.
                        cardInfo = new MagneticCardInfo();
                        cardInfo.setTrack1(trackData.getFirstTrackData().getBytes());
                        cardInfo.setTrack2(trackData.getSecondTrackData().getBytes());
                        cardInfo.setTrack3(trackData.getThirdTrackData().getBytes());
                        magneticCardSwiped = true;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onGetTrackFail() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was fail");
                        cardInfo = new MagneticCardInfo();
                        // A track failure still counts as swiped, with empty tracks, so the caller
                        // stops waiting and reads empty data.
                        magneticCardSwiped = true;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onError(int i) throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was error");
                        cardInfo = new MagneticCardInfo();
                        magneticCardSwiped = true;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onCanceled() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was cancel");
                        magneticCardSwiped = false;
                        whaitMagneticCardSwiped = false;
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                // Clearing the guard lets the next poll try to start the search again.
                whaitMagneticCardSwiped = false;
            }
        }
        return magneticCardSwiped;
    }

    @Override
    public boolean cardInserted() throws CardReaderException {
        try {
            // This is the same query as cardInside, and a remote failure maps to the same error.
            return icCard.isExist();
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public boolean ctlsCardTapped() throws CardReaderException {
        try {
            // A tap counts only if a card is present and resetting it with its own reported type
            // returns data. The flag stays true even when the reset yields null.
            contactlessCard = ctlsCard.isExist();

            if (contactlessCard) {
                int type = ctlsCard.getCardType();
                byte[] data = ctlsCard.reset(type);
                return data != null;
            } else {
                return false;
            }
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.CTLS_NOT_EXIST);
        }
    }

    @Override
    public boolean cardInside() throws CardReaderException {
        try {
            return icCard.isExist();
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public void readMagneticCard(MagneticCardInfo magneticCardInfo) throws CardReaderException {
        Logger.instance().i(TAG, "readMagneticCard");
        // Tracks come from the cache filled by the last search callback; clearing
        // magneticCardSwiped afterwards makes later polls report false until another swipe.
        magneticCardInfo.setTrack1(cardInfo.getTrack1());
        magneticCardInfo.setTrack2(cardInfo.getTrack2());
        magneticCardInfo.setTrack3(cardInfo.getTrack3());
        magneticCardSwiped = false;
    }

    @Override
    public int resetICC() throws CardReaderException {
        Logger.instance().i(TAG, "resetICC");
        try {
            // Returns 0 when the reset gives back at least one byte, and -1 for null or empty
            // data.
            byte[] data = icCard.reset(0);
            if (data != null && data.length != 0) {
                Logger.instance().i(TAG, "data = " + ByteUtils.bytesToHexString(data));
                return 0;
            } else {
                Logger.instance().i(TAG, "data = null");
                return -1;
            }
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public int exchangeAPDU(APDUCommand apduCommand) throws CardReaderException {
        Logger.instance().i(TAG, "exchangeAPDU contactlessCard = " + contactlessCard);
        try {
            logApdu(apduCommand, true);
            byte[] data;
            // The route is chosen by the flag from the last ctlsCardTapped call; the boolean
            // passed to buildArrayFromCommand follows the same choice.
            if (contactlessCard) {
                data =  ctlsCard.apduComm(apduCommand.buildArrayFromCommand(true));
            } else {
                data = icCard.apduComm(apduCommand.buildArrayFromCommand(false));
            }
            // The last two response bytes are stored as SW1 and SW2, and the bytes before them
            // become dataOut. Example: a five-byte response 6F 01 02 90 00 gives a three-byte
            // dataOut with swa 0x90 and swb 0x00.
            if (data != null && data.length >= 2) {
                int sW1 = data[data.length - 2];
                int sW2 = data[data.length - 1];
                byte[] newData = new byte[data.length - 2];
                System.arraycopy(data, 0, newData, 0, data.length - 2);
                apduCommand.setSwa((byte) sW1);
                apduCommand.setSwb((byte) sW2);
                apduCommand.setDataOut(newData);
                apduCommand.setDataOutLen(newData.length);

                logApdu(apduCommand, false);

                return 0;
            } else {
                // A response shorter than two bytes returns -1 and leaves the command unchanged.
                Logger.instance().i(TAG, "data = null");
                return -1;
            }
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.APDU_ERROR);
        }
    }

    @Override
    public void powerOffCard() throws CardReaderException {
        // Only logs; no call is made to either card service.
        Logger.instance().i(TAG, "powerOffCard");
    }

    @Override
    public void logApdu(APDUCommand apduCommand, boolean isApduIn) {
        Logger.instance().d(TAG, apduCommand, new ApduLogFormatter(isApduIn));
    }

    /**
     * A RemoteException from open is printed and leaves enableMagnetic as it was.
     */
    private void enableMagnetic() {
        try {
            boolean isSuccess = magCard.open();
            if (isSuccess) {
                enableMagnetic = true;
                Logger.instance().i(TAG, "Enable magnetic card was success");
            } else {
                enableMagnetic = false;
                Logger.instance().i(TAG, "Enable magnetic card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void enableICC() {
        try {
            boolean isSuccess = icCard.open();

            if (isSuccess) {
                enableICC = true;
                Logger.instance().i(TAG, "Enable IC card was success");
            } else {
                enableICC = false;
                Logger.instance().i(TAG, "Enable IC card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void enableCTLS() {
        try {
            boolean isSuccess = ctlsCard.open();
            if (isSuccess) {
                enableCTLS = true;
                Logger.instance().i(TAG, "Enable CTLS card was success");
            } else {
                enableCTLS = false;
                Logger.instance().i(TAG, "Enable CTLS card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
