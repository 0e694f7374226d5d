/*
 * Drives the terminal's magnetic, contact chip and contactless readers through the SDK reader
 * manager. enable opens each requested reader and records which interfaces are on. The polling
 * methods then call detect on a reader and cache the outcome in the magneticCard, iccCard and
 * contactlessCard flags, and a detected swipe also caches the three track buffers. exchangeAPDU
 * reads those flags to choose a reader, preferring contactless over contact, and writes status
 * words, response data and timing back into the command. disable clears the cached flags and
 * tracks and closes the enabled readers.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;
import com.torrovik.utils.logger.Logger;
import com.tormerix.define.ApduResult;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.utils.PosByteArray;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CardReader implements BaseCardReader
{
    private static final String TAG = CardReader.class.getName();


    /**
     * Reader handles obtained in enable; any may stay null when its interface is disabled or the
     * manager returns none, and each polling method checks for null first.
     */
    private PosMagCardReader magnCardReader;
    private PosIccCardReader iccCardReader;
    private PosPiccCardReader ctlsCardReader;
    /**
     * Outcome of the latest detect on each reader; exchangeAPDU picks its reader from these, and
     * disable resets them.
     */
    private boolean magneticCard;
    private boolean iccCard;
    private boolean contactlessCard;


    /**
     * Track data from the last detected swipe; a poll with no swipe leaves them unchanged, and
     * only enable and disable clear them.
     */
    private byte[] track1;
    private byte[] track2;
    private byte[] track3;

    /**
     * Set by enable; the polling methods return false while a flag is off, and disable closes only
     * readers whose flag is set.
     */
    private boolean enableMagnetic;
    private boolean enableICC;
    private boolean enableCTLS;

    /**
     * Track numbers passed to getTraceData.
     */
    private static final int TRACK1_INDEX = 1;
    private static final int TRACK2_INDEX = 2;
    private static final int TRACK3_INDEX = 3;

    /**
     * The SDK reports success as 0, from transmitApdu for an exchange and from detect for a
     * present card.
     */
    private static final int APDU_EXCHANGE_STATUS_SUCCESS = 0;
    private static final int CARD_DETECTED = 0;

    /**
     * Configure card reader
     * @param applicationContext Host application context
     * @param enableMagnetic Enable magnetic stripe reading
     * @param enableICC Enable integrated circuit reading
     * @param enableCTLS Enable contactless reading
     * @throws CardReaderException card reader exception
     */
    public void enable(Context applicationContext, boolean enableMagnetic, boolean enableICC, boolean enableCTLS) throws CardReaderException
    {
        // Obtiene el día actual
        try {
            // Creates the folder on external storage and an empty log file for the current day,
            // named month.day.year with a .log suffix; any failure here is only logged, so reader
            // setup still runs.
            DateFormat df = new SimpleDateFormat("MM.dd.yyyy");

            File folder = new File(Environment.getExternalStorageDirectory(), "TORROVIK.POS");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // Crea el archivo log del día actual
            File file = new File(folder, df.format(new Date()) + ".log");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    file.setWritable(true);
                } catch(Exception e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        // Flags and cleared tracks are stored before any reader opens, so they hold even if an
        // open below throws.
        this.enableMagnetic = enableMagnetic;
        this.enableICC = enableICC;
        this.enableCTLS = enableCTLS;

        this.track1 = null;
        this.track2 = null;
        this.track3 = null;

        // Readers open in the order contactless, contact, magnetic; an exception from one stops
        // the rest, and readers opened before it stay open.
        if (enableCTLS) {
            ctlsCardReader = PosCardReaderManager.getDefault(applicationContext).getPiccCardReader();
            // If the manager returns no reader, the interface is skipped without error and its
            // polling method then reports false.
            if (ctlsCardReader != null) {
                try {
                    // A negative open result maps to the ALREADY_OPENED error, and a
                    // NullPointerException from the SDK maps to CANNOT_OPEN; the
                    // CardReaderException thrown here is not caught by this handler and reaches
                    // the caller unchanged.
                    if (ctlsCardReader.open() < 0) {
                        throw new CardReaderException(CardReaderErrors.CTLS_ALREADY_OPENED);
                    }
                } catch(NullPointerException e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                    throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
                }
            }
        }

        if (enableICC) {
            iccCardReader = PosCardReaderManager.getDefault(applicationContext).getIccCardReader();
            if (iccCardReader != null) {
                try {
                    if (iccCardReader.open() < 0) {
                        throw new CardReaderException(CardReaderErrors.ICC_ALREADY_OPENED);
                    }
                } catch(NullPointerException e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                    throw new CardReaderException(CardReaderErrors.ICC_CANNOT_OPEN);
                }
            }
        }

        if (enableMagnetic) {
            magnCardReader = PosCardReaderManager.getDefault(applicationContext).getMagCardReader();
            if (magnCardReader != null) {
                try {
                    if (magnCardReader.open() < 0) {
                        throw new CardReaderException(CardReaderErrors.MAG_ALREADY_OPENED);
                    }
                } catch(NullPointerException e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                    throw new CardReaderException(CardReaderErrors.MAG_CANNOT_OPEN);
                }
            }
        }
    }

    public void disable() throws CardReaderException
    {
        // Cached flags and tracks are cleared first, so they are reset even if a close below
        // fails.
        contactlessCard = false;
        magneticCard = false;
        iccCard = false;

        this.track1 = null;
        this.track2 = null;
        this.track3 = null;

        // Only readers that were obtained and enabled are closed; a negative close result maps to
        // NOT_OPENED, a NullPointerException to CANNOT_CLOSE, and the handles and enable flags are
        // kept.
        if (ctlsCardReader != null && enableCTLS) {
            try {
                if (ctlsCardReader.close() < 0) {
                    throw new CardReaderException(CardReaderErrors.CTLS_NOT_OPENED);
                }
            } catch (NullPointerException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
            }
        }

        if (iccCardReader != null && enableICC) {
            try {
                if (iccCardReader.close() < 0) {
                    throw new CardReaderException(CardReaderErrors.ICC_NOT_OPENED);
                }
            } catch(NullPointerException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                throw new CardReaderException(CardReaderErrors.ICC_CANNOT_CLOSE);
            }
        }

        if (magnCardReader != null && enableMagnetic) {
            try {
                if (magnCardReader.close() < 0) {
                    throw new CardReaderException(CardReaderErrors.MAG_NOT_OPENED);
                }
            } catch(NullPointerException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                throw new CardReaderException(CardReaderErrors.MAG_CANNOT_CLOSE);
            }
        }
    }

    /**
     * @return Whether magnetic stripe is supported
     */
    public boolean isMagneticStripe()
    {
        // Fixed answer, independent of what enable turned on or whether a reader opened.
        return true;
    }

    /**
     * @return Whether integrated circuit is supported
     */
    public boolean isICC()
    {
        return true;
    }

    /**
     * @return Whether contactless reader is supported
     */
    @Override
    public boolean isCTLS() {
        return true;
    }

    @Override
    public boolean isEnableContactlessReader(Context applicationContext){

        // Returns false whatever context is passed.
        return false;
    }

    /**
     * @return If magnetic card is swiped
     */
    @Override
    public boolean magneticCardSwiped()
    {
        if (!enableMagnetic || magnCardReader == null) {
            return false;
        }

        // A swipe replaces all three tracks at once with what getTraceData returns for tracks 1 to
        // 3.
        magneticCard = magnCardReader.detect() == CARD_DETECTED;
        if (magneticCard) {
            track1 = magnCardReader.getTraceData(TRACK1_INDEX);
            track2 = magnCardReader.getTraceData(TRACK2_INDEX);
            track3 = magnCardReader.getTraceData(TRACK3_INDEX);
        }

        return magneticCard;
    }

    /**
     * @return If ICC reader contains a card inserted
     */
    @Override
    public boolean cardInserted()
    {
        if (!enableICC || iccCardReader == null) {
            return false;
        }

        // The cached iccCard flag is what lets exchangeAPDU send through the contact reader.
        iccCard = iccCardReader.detect() == CARD_DETECTED;
        return iccCard;
    }

    /**
     * @return If ctlsCardReader signal is detectable
     */
    @Override
    public boolean ctlsCardTapped()
    {
        if(!enableCTLS || ctlsCardReader == null) {
            return false;
        }
        // A detected tap sets contactlessCard, which makes exchangeAPDU use the contactless reader
        // and also decides how buildArrayFromCommand builds the command bytes.
        this.contactlessCard = this.ctlsCardReader.detect() == CARD_DETECTED;

        return this.contactlessCard;
    }

    /**
     * @return If ICC reader contains a card
     */
    @Override
    public boolean cardInside() {
        // Unlike cardInserted, this ignores enableICC and leaves the cached iccCard flag
        // unchanged.
        if (this.iccCardReader != null) {
            return iccCardReader.detect() == CARD_DETECTED;
        } else {
            return false;
        }
    }

    /**
     * Reads magnetic card info
     * @param magneticCardInfo DTO for card info
     */
    @Override
    public void readMagneticCard(MagneticCardInfo magneticCardInfo)
    {
        // A null DTO is ignored, and a track never captured leaves the matching DTO field
        // untouched.
        if (magneticCardInfo == null) {
            return;
        }

        if (track1 != null) {
            magneticCardInfo.setTrack1(track1);
        }

        if (track2 != null) {
            magneticCardInfo.setTrack2(track2);
        }

        if (track3 != null) {
            magneticCardInfo.setTrack3(track3);
        }
    }


    /**
     * Resets ICC
     * @return reset result of the ICC reader, or -1 without reader
     */
    @Override
    public int resetICC() throws CardReaderException
    {
        if(iccCardReader != null) {
            try {
                // A nonnegative result goes back to the caller; a negative one maps to
                // ICC_NOT_OPENED, and a NullPointerException from the SDK maps to
                // ICC_CANNOT_RESET.
                int resetBytes = iccCardReader.reset();
                if (resetBytes < 0) {
                    throw new CardReaderException(CardReaderErrors.ICC_NOT_OPENED);
                }

                return resetBytes;
            } catch (NullPointerException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                throw  new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
            }
        }
        return -1;
    }

    /**
     * Wrapper that brings the right ICC/CTLS -> execution
     * @param command Definition containing APDU command
     */
    @Override
    public int exchangeAPDU(APDUCommand command)
    {
        // 1. Build array from command
        byte[] txarray = command.buildArrayFromCommand(contactlessCard);

        // 2. Create 2 hex binary arrays for receive and status
        ApduResult apduReceiver = new ApduResult(new PosByteArray(), new PosByteArray());

        // Starts at 1, a failure value, so when neither flag has an open reader behind it no APDU
        // is sent and the call reports failure.
        int ret = APDU_EXCHANGE_STATUS_SUCCESS + 1;

        // 3. Execute operation depending on mode
        logApdu(command, true);
        // Only the transmit call is timed, and setExecutionTime receives the elapsed nanoseconds.
        long beforeTime = System.nanoTime();
        // Contactless wins when both flags are set; the flags come from the last ctlsCardTapped
        // and cardInserted polls.
        if (this.contactlessCard && this.ctlsCardReader != null) {
            ret = this.ctlsCardReader.transmitApdu(txarray, apduReceiver.getRep(), apduReceiver.getSw());
        } else  if (this.iccCard && this.iccCardReader != null)  {
            ret = this.iccCardReader.transmitApdu(txarray, apduReceiver.getRep(), apduReceiver.getSw());
        }

        command.setExecutionTime(System.nanoTime() - beforeTime);

        // 4. Parse status & response and transform received values
        if (ret == APDU_EXCHANGE_STATUS_SUCCESS) {
            // buffer[0] becomes swa and buffer[1] becomes swb, each only if the SDK returned that
            // many status bytes, so a one-byte status leaves swb as it was.
            if (apduReceiver.getSw() != null) {
                if (apduReceiver.getSw().len >= 1) {
                    command.setSwa(apduReceiver.getSw().buffer[0]);
                }
                if (apduReceiver.getSw().len >= 2) {
                    command.setSwb(apduReceiver.getSw().buffer[1]);
                }
            }

            // 4.1 Check for data reception
            if (apduReceiver.getRep() != null) {
                // Example: a 20-byte response sets dataOutLen to 20 and fills dataOut[0..19] of a
                // fresh 256-byte array, leaving the rest zero.
                if (apduReceiver.getRep().len > 0) {
                    command.setDataOutLen(apduReceiver.getRep().len);

                    // dataIn is copied into a new 256-byte array, so it must be at most 256 bytes
                    // long; after an exchange that returns data, both buffers are 256 bytes.
                    byte[] inTemp = new byte[256];
                    if (command.getDataIn() != null) {
                        System.arraycopy(command.getDataIn(), 0, inTemp, 0, command.getDataIn().length);
                    }
                    command.setDataIn(inTemp);
                    command.setDataOut(new byte[256]);
                    System.arraycopy(apduReceiver.getRep().buffer, 0, command.getDataOut(), 0, apduReceiver.getRep().len);
                }
            }

            // Le is reset to 0 after every successful exchange, whether or not data came back.
            command.setLe(0);
        }

        // Logged again after the response fields are filled in, this time formatted as a response.
        logApdu(command, false);

        // Any failure status is reported as 1
        return ret == APDU_EXCHANGE_STATUS_SUCCESS ? ret : APDU_EXCHANGE_STATUS_SUCCESS + 1;
    }

    /**
     * isCommand is true for the log entry before the transmit and false for the one after it.
     */
    public void logApdu(APDUCommand command, boolean isCommand) {
        Logger.instance().d(TAG, command, new ApduLogFormatter(isCommand));
    }

    @Override
    public void powerOffCard()
    {
    }
}
