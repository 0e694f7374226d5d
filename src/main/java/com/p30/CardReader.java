/*
 * Drives the contactless, contact-chip and magnetic-stripe readers through the vendor APIs.
 * `enable` opens the requested readers, and `disable` closes those readers and clears all
 * detection state. The detection methods set the per-card flags. `exchangeAPDU` uses those flags
 * to send a command through the contactless or contact path. A magnetic read extracts only track 1
 * from the raw buffer.
 */
package com.p30;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;
import com.torrovik.utils.logger.Logger;
import com.bw.jni.util.tlv.HexUtil;
import com.ex.trans.api.IcExApi;
import com.ex.trans.api.MagCardExApi;
import com.ex.trans.api.PiccExApi;
import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;

public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getName();
    /**
     * Set by the detection methods and cleared by `disable`. In `exchangeAPDU`, `contactlessCard`
     * takes precedence over `iccCard`.
     */
    private boolean contactlessCard;
    private boolean magneticCard;
    private boolean iccCard;

    /**
     * Recorded by `enable`. `disable` closes only the readers these flags mark, and the swipe and
     * insert checks report false when their reader is not enabled.
     */
    private boolean enableMagnetic = false;
    private boolean enableICC = false;
    private boolean enableCTLS = false;

    private byte[] track1 = null;
    private byte[] track2 = null;
    private byte[] track3 = null;

    CardReader() {
    }

    @Override
    public void enable(Context androidContext, boolean isMagneticStripe, boolean isICC, boolean isCTLS) throws CardReaderException {
        int ret;
        enableMagnetic = isMagneticStripe;
        enableICC = isICC;
        enableCTLS = isCTLS;

        track1 = null;
        track2 = null;
        track3 = null;

        if (isCTLS) {
            ret = PiccExApi.PiccOpenEx_Api();
            if (ret != 0) {
                Logger.instance().e(TAG, "Error PiccOpenEx_Api() - " + ret);
                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
            }
        }
        if (isICC) {
            ret = resetICC();
            if (ret != 0) {
                Logger.instance().e(TAG, "Error resetICC() - " + ret);
                throw new CardReaderException(CardReaderErrors.ICC_CANNOT_OPEN);
            }
        }

        if (isMagneticStripe) {
            ret = MagCardExApi.MagOpenEx_Api();
            if (ret != 0) {
                Logger.instance().e(TAG, "Error MagOpenEx_Api() - " + ret);
                throw new CardReaderException(CardReaderErrors.MAG_CANNOT_OPEN);
            }
        }
    }

    @Override
    public void disable() throws CardReaderException {
        int ret;
        contactlessCard = false;
        magneticCard = false;
        iccCard = false;

        track1 = null;
        track2 = null;
        track3 = null;

        if (enableCTLS) {
            ret = PiccExApi.PiccCloseEx_Api();
            if (ret != 0) {
                Logger.instance().e(TAG, "Error PiccCloseEx_Api() - " + ret);
                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
            }
        }
        if (enableICC) {
            IcExApi.IccPowerOffEx_Api(0);
        }
        if (enableMagnetic) {
            ret = MagCardExApi.MagCloseEx_Api();
            if (ret != 0) {
                Logger.instance().e(TAG, "Error MagCloseEx_Api() - " + ret);
                throw new CardReaderException(CardReaderErrors.MAG_CANNOT_CLOSE);
            }
        }
    }

    @Override
    public boolean magneticCardSwiped() {
        if (enableMagnetic) {
            magneticCard = (MagCardExApi.MagSwipedEx_Api() == 0);
            return magneticCard;
        }
        return false;
    }

    @Override
    public boolean cardInserted() {
        if (enableICC) {
            iccCard = (IcExApi.IccDetectEx_Api(0) == 0);
            return iccCard;
        }
        return false;
    }

    /**
     * Unlike `cardInserted`, this probes slot 0 even when the chip reader was not enabled.
     */
    @Override
    public boolean cardInside() {
        iccCard = (IcExApi.IccDetectEx_Api(0) == 0);
        return iccCard;
    }

    @Override
    public boolean ctlsCardTapped() {
        int nRet;
        byte[] cardType = new byte[8];
        byte[] serialNo = new byte[16];

        // A result of 0 means one card was found. 3 is logged as several cards in the field, and
        // any other non-zero value as a detection error.
        nRet = PiccExApi.PiccCheckEx_Api((byte) 0, cardType, serialNo);
        if (nRet != 0) {
            if (3 == nRet) {
                Logger.instance().e(TAG, "several cards conflict ");
            } else {
                Logger.instance().e(TAG, "detect error value:" + nRet);
            }
            return false;
        } else {
            Logger.instance().i(TAG, "check success: cardType" + HexUtil.toHexString(cardType));
            Logger.instance().i(TAG, "check success: serialNo" + HexUtil.toHexString(serialNo));
        }
        // Marks the card as contactless so that later `exchangeAPDU` calls use the PICC path.
        contactlessCard = true;
        return true;
    }

    @Override
    public void readMagneticCard(BaseCardReader.MagneticCardInfo magneticCardInfo) {
        if (magneticCardInfo == null) {
            return;
        }

        byte[] tracksData = new byte[2048];
        byte[] tracksLen = new byte[2];
        int retVal = MagCardExApi.MagReadEx_Api(tracksData, tracksLen);

        // 49 is the only result treated as a successful read. The data length comes from the
        // two-byte `tracksLen`, and only track 1 is extracted. If no track is found,
        // `magneticCardInfo` is left untouched.
        if (retVal == 49) {
            int tLen = ByteArrayCodec.lArry2short(tracksLen);
            track1 = fromMagReadToTrack1(tracksData, tLen);
            if (track1 != null) {
                magneticCardInfo.setTrack1(track1);
            }
        } else {
            return;
        }
    }


    @Override
    public int resetICC() throws CardReaderException {
        int nRet;
        byte[] ATR = new byte[2048];
        byte[] ATRLen = new byte[2];
        nRet = IcExApi.IccInitEx_Api(0, (byte) 1, ATR, ATRLen);
        if (nRet == 0) {
            return 0;
        }

        return -1;
    }

    @Override
    public int exchangeAPDU(APDUCommand command) {
        byte[] send = command.buildArrayFromCommand(contactlessCard);
        int bt_len = send.length;
        ApduSend mAPDU = new ApduSend();
        ApduResp apduRsp = new ApduResp();

        Logger.instance().d(TAG, "sendLength:" + bt_len + ",send:"
                + HexUtil.toHexString(send));

        System.arraycopy(send, 0, mAPDU.Command, 0, 4);
        if (bt_len == 4) {
            mAPDU.Lc = 0;
            mAPDU.Le = 0;
        }
        if (bt_len == 5) {
            mAPDU.Lc = 0;
            mAPDU.Le = (short) (send[4] & 0xFF);
        }

        if (bt_len > 5) {
            int lc = send[4] & 0xFF;
            mAPDU.Lc = (short) lc;
            System.arraycopy(send, 5, mAPDU.DataIn, 0, lc);
            if ((bt_len - 5 - lc) > 0) {
                mAPDU.Le = (short) (send[lc + 5] & 0xFF);
            } else if ((bt_len - 5 - lc) == 0) {
                mAPDU.Le = 0;
            }
        }

        Logger.instance().d(TAG, command, new ApduLogFormatter(true));

        long startTime = System.nanoTime();
        if (contactlessCard) {
            PiccExApi.PiccIsoCommandEx_Api(mAPDU, apduRsp);
        } else if (iccCard) {
            IcExApi.IccIsoCommandEx_Api(0, mAPDU, apduRsp);
        }
        command.setExecutionTime(System.nanoTime() - startTime);

        // Returns 1 when the response is not marked as read. Otherwise it copies both status words
        // and exactly `getLenOut()` data bytes into the command and returns 0.
        if (apduRsp.getReadCardDataOk() != 1) {
            return 1;
        }

        command.setSwa(apduRsp.getsWA());
        command.setSwb(apduRsp.getsWB());
        command.setDataOutLen(apduRsp.getLenOut());
        command.setDataOut(new byte[apduRsp.getLenOut()]);
        System.arraycopy(apduRsp.getDataOut(), 0, command.getDataOut(), 0, apduRsp.getLenOut());
        return 0;
    }

    @Override
    public void logApdu(APDUCommand apduCommand, boolean isAllowApdu) {
    }

    @Override
    public void powerOffCard() {
        IcExApi.IccPowerOffEx_Api(0);
    }

    /**
     * Worked example: for "B1234^NAME^2512", the scan from the end passes the digits and both '^'
     * separators. It then skips "4321" going left and stops at 'B', so the whole string is
     * returned. Fewer than two '^' gives null.
     */
    private byte[] fromMagReadToTrack1(byte[] response, int responseLength) {
        byte[] track1;
        int trackINumber = 0;
        int startNumber = responseLength - 1;
        // Search backwards for two '^' separators, then skip the digits in front of them;
        // the track starts at the first non-digit character found.
        for (; startNumber >= 0; --startNumber) {
            if (trackINumber < 2) {
                if (response[startNumber] == '^') {
                    trackINumber++;
                }
            } else if (response[startNumber] < '0' || response[startNumber] > '9') {
                break;
            }
        }
        if (trackINumber != 2) {
            return null;
        }
        // The track 1 of the response.
        track1 = new byte[responseLength - startNumber];
        System.arraycopy(response, startNumber, track1, 0, responseLength - startNumber);
        return track1;
    }

    /**
     * Fixed capability answers: no magnetic stripe, but chip and contactless are supported and the
     * contactless reader counts as enabled for any context.
     */
    @Override
    public boolean isMagneticStripe() {
        return false;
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
    public boolean isEnableContactlessReader(Context androidContext) {
        return true;
    }

}
