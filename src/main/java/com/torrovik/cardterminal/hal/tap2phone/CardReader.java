/*
 * Connects the terminal's card-reader interface to the phone's NFC controller and supports only
 * contactless ISO-DEP cards. enable switches on Android reader mode with this object as the
 * callback. onTagDiscovered connects to each tapped card and records the result in tappedStatus,
 * which ctlsCardTapped polls. exchangeAPDU then sends commands over the stored IsoDep and unpacks
 * the response into the APDUCommand. Connection and I/O failures call reset, which repeats disable
 * and enable with the settings saved by the last enable. Contact-chip, magnetic-stripe and logging
 * members do nothing and return fixed values.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;

import java.io.IOException;

public class CardReader implements BaseCardReader, NfcAdapter.ReaderCallback {

    private final static String TAG = "com.torrovik.cardterminal.hal.tap2phone.CardReader";
    private Context context;
    private NfcAdapter nfcAdapter;
    private IsoDep isoDep;
    /**
     * Stays null until the first tap or disable. ctlsCardTapped treats null like INACTIVE and
     * returns false.
     */
    private TappedStatus tappedStatus;
    private enum TappedStatus {
        ACTIVE, INACTIVE, ISO_DEP_CANNOT_CONNECT
    }
    /**
     * The three flags are stored only so reset can repeat the same enable call. Only enableCTLS is
     * ever checked.
     */
    private boolean enableMagnetic = false;
    private boolean enableICC = false;
    private boolean enableCTLS = false;

    public CardReader() {
        super();
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
        return nfc != null && nfc.isEnabled();
    }

    /**
     * Saves the flags and context before the CTLS check, so a rejected call still changes what
     * reset reuses. context must be an Activity, since it is cast. With no NFC adapter, a null
     * context or a destroyed activity, the method returns quietly and reader mode stays off.
     */
    public void enable(Context context, boolean magnetic, boolean icc, boolean ctls) throws CardReaderException {
        enableMagnetic = magnetic;
        enableICC = icc;
        enableCTLS = ctls;
        this.context = context;
        if(!enableCTLS)
            throw new CardReaderException(CardReaderErrors.EMULATOR_CLTS_DISABLE);
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter != null && context != null && !((Activity)context).isDestroyed()) {
            try {
                // An interrupt only cuts this 200 ms wait short; reader mode is still enabled
                // afterwards.
                Thread.sleep(200);
            } catch (InterruptedException e) {

            }
            // Polls only NFC-A and NFC-B and skips the NDEF check, so tags go straight to
            // onTagDiscovered. The null extras bundle keeps the platform defaults.
            nfcAdapter.enableReaderMode((Activity) context, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    /**
     * Sets INACTIVE first, so ctlsCardTapped returns false even if closing the tag then throws.
     * isoDep is not cleared, so exchangeAPDU relies on isConnected to notice the closed tag.
     */
    public void disable() throws CardReaderException {
        tappedStatus = TappedStatus.INACTIVE;
        if (isoDep != null) {
            try {
                isoDep.close();
            } catch (SecurityException e) {
                // A SecurityException whose message contains "is out of date" is ignored. Any
                // other SecurityException, and any IOException, becomes
                // EMULATOR_ISO_DEP_CANNOT_CLOSE.
                if(!e.getMessage().contains("is out of date"))
                    throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CLOSE);
            } catch (IOException e) {
                throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CLOSE);
            }

        }
        if (nfcAdapter != null && context != null && !((Activity)context).isDestroyed() )
            nfcAdapter.disableReaderMode((Activity) context);
    }

    /**
     * Throws when the last tap failed to connect. Returns true only after a successful connect
     * since the last disable.
     */
    public boolean ctlsCardTapped() throws CardReaderException {
        if(tappedStatus == TappedStatus.ISO_DEP_CANNOT_CONNECT)
            throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CONNECT);
        return (tappedStatus == TappedStatus.ACTIVE);
    }

    /**
     * Requires a tag connected by onTagDiscovered. Returns 0 on success and reports every failure
     * by throwing. When the tag is not connected, or on an IOException, reader mode is reset
     * before the throw, so the caller must wait for a new tap.
     */
    public int exchangeAPDU(APDUCommand apdu) throws CardReaderException {
        if (isoDep == null || !isoDep.isConnected()){
            reset();
            throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_NOT_CONNECT);
        }
        try {
            byte[] bytes = apdu.buildArrayFromCommand(true);
            long t1 = System.nanoTime(); //to calculate the time it takes to execute an apdu
            byte[] rs = isoDep.transceive(bytes);
            long t2 = System.nanoTime();
            // The time is in nanoseconds and covers only the transceive call, not building the
            // command.
            apdu.setExecutionTime(t2-t1);
            // A response shorter than two bytes has no status word. This exception is not an
            // IOException, so it skips reset.
            if(rs == null || rs.length < 2){
                throw new CardReaderException(CardReaderErrors.APDU_EMPTY_RESPONSE);
            }else {
                // The last two bytes are the status word and the rest is data. For example, a
                // 5-byte response gives swa = rs[3], swb = rs[4] and dataOutLen 3.
                apdu.setSwa(rs[rs.length - 2]);
                apdu.setSwb(rs[rs.length - 1]);
                apdu.setDataOutLen(rs.length - 2);
            }
            // Replaces DataIn with a zero-padded 256-byte copy, so the command data must fit in
            // 256 bytes.
            byte[] dataIN = new byte[256];
            if(apdu.getDataIn() != null)
                System.arraycopy(apdu.getDataIn(), 0, dataIN, 0, apdu.getDataIn().length);
            apdu.setDataIn(dataIN);
            apdu.setDataOut(new byte[256]);
            // Copies the response without its status word into a fresh 256-byte buffer, so
            // responses can be at most 258 bytes long.
            System.arraycopy(rs, 0, apdu.getDataOut(), 0, rs.length-2);
            apdu.setLe(0);
            return 0;
        } catch (IOException e) {
            reset();
            throw new CardReaderException(CardReaderErrors.APDU_ERROR);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // IsoDep.get returns null for tags without ISO-DEP. Such tags are ignored and tappedStatus
        // is left unchanged.
        IsoDep tagIsoDep = IsoDep.get(tag);
        if (tagIsoDep == null)
            return;
        // Stored before connecting, so after a failed connect isoDep still points to the
        // unconnected tag, and exchangeAPDU's isConnected check rejects it.
        isoDep = tagIsoDep;
        try {
            isoDep.connect();
            // Each transceive may now wait up to 2000 ms for the card.
            isoDep.setTimeout(2000);
        }catch(IOException e){
            tappedStatus = TappedStatus.ISO_DEP_CANNOT_CONNECT;
            e.printStackTrace();
            return;
        }
        tappedStatus = TappedStatus.ACTIVE;
    }

    /**
     * Any exception from disable or enable propagates and replaces the error exchangeAPDU was
     * about to throw. If the saved ctls flag is false, enable throws EMULATOR_CLTS_DISABLE here.
     */
    private void reset() throws CardReaderException {
        disable();
        enable(context, enableMagnetic, enableICC, enableCTLS);
    }

    @Override
    public boolean isICC() {
        return false;
    }

    @Override
    public boolean isCTLS() {
        return true;
    }

    @Override
    public boolean isMagneticStripe() {
        return false;
    }

    @Override
    public boolean cardInserted() {
        return false;
    }

    @Override
    public boolean cardInside() {
        return false;
    }

    @Override
    public int resetICC() {
        return 0;
    }

    @Override
    public void powerOffCard() {
        return;
    }

    @Override
    public void readMagneticCard(MagneticCardInfo magneticCardInfo) {
        return;
    }

    @Override
    public boolean magneticCardSwiped() {
        return false;
    }

    @Override
    public void logApdu(APDUCommand apdu, boolean error) {
    }
}
