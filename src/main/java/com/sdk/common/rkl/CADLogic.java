/*
 * Talks to an external device over the terminal's RS232 port with framed request and response
 * messages: STX, a two-byte big-endian length, a BER-TLV payload and an XOR LRC byte. The public
 * requests build a payload and hand it to send. send opens the port, writes the frame, expects a
 * one-byte ACK, then STX, a length and length+1 further bytes, and always closes the port. Replies
 * are LRC-checked and parsed back into TLVs, and each one is answered with ACK or NAK. The only
 * instance state is an optional callback fired when the device first answers.
 */
package com.sdk.common.rkl;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.sdk.common.rkl.exception.CADFrameException;
import com.sdk.common.rkl.exception.CADMissedACKException;
import com.sdk.common.rkl.exception.CADMissedSTXException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CADLogic {

    /**
     * These are the timeouts passed to the serial read: STATUS for the ACK byte, RESPONSE for the
     * STX and for the body, and BYTE for each length byte.
     */
    private static final int RESPONSE_TIMEOUT = 5000;
    private static final int BYTE_TIMEOUT = 100;
    private static final int STATUS_TIMEOUT = 500;

    private static final byte NAK = 0x15;
    private static final byte ACK = 0x06;

    private static final byte STX = 0x02;

    private static final byte TAG_COMMAND = 0x40;
    private static final byte TAG_CERT_STR = 0x43;
    private static final byte TAG_CSR_STR = 0x42;
    private static final byte TAG_RESULT = 0x41;
    private static final byte TAG_SERIAL_NUMBER = 0x44;
    private static final byte TAG_ADDITIONAL_DATA = 0x46;

    private static final byte COMMAND_TEST = 0x00;
    private static final byte COMMAND_GET_CERTS = 0x05;

    private static final int SUCCESS = 0x00;

    /**
     * A certificate reply must carry exactly this many certificate tags; any other count makes
     * requestCerts return null.
     */
    private static final int CERTS_COUNT = 3;

    static final int TERM_CERT_INDEX = 0;
    static final int CAD_CERT_INDEX = 1;
    static final int ROOT_CERT_INDEX = 2;

    /**
     * This may be null. It is called whenever exactly one byte arrives in the status window, even
     * when that byte is not ACK.
     */
    private CADConnectedCallback cadCallback;

    public CADLogic(CADConnectedCallback cadCallback) {
        this.cadCallback = cadCallback;
    }

    /**
     * Returns the text of the serial-number tag, or null when the reply lacks it; protocol
     * failures arrive as the exceptions thrown by send, not as null.
     */
    public String requestTest() throws SerialTimeoutException, SerialHardwareException, SerialOpenException, SerialDataWriteException, SerialDataReadException, SerialInvalidParamsException, SerialNotOpenedException, CADMissedACKException, CADMissedSTXException, CADFrameException {
        BerTlvs tlvs = send(generateTestMessage());
        if (tlvs == null) return null;
        BerTlv tag = tlvs.find(new BerTag(TAG_SERIAL_NUMBER));
        return tag != null ? tag.getTextValue() : null;
    }

    /**
     * Sends code, the terminal serial number and terminal info, and returns the three certificate
     * strings in the order their tags appear. A null code, a non-SUCCESS result or any count of
     * certificate tags other than three gives null.
     */
    public List<String> requestCerts(String code) throws SerialTimeoutException, SerialHardwareException, SerialOpenException, SerialDataWriteException, SerialDataReadException, SerialInvalidParamsException, SerialNotOpenedException, CADMissedACKException, CADMissedSTXException, CADFrameException {
        if (code == null) return null;
        BerTlvs tlvs = send(generateRequestCertsMessage(code));
        if (tlvs == null) return null;
        BerTlv resultTag = tlvs.find(new BerTag(TAG_RESULT));
        // A missing result tag is accepted; only a present, non-zero result rejects the reply.
        if (resultTag != null && resultTag.getIntValue() != SUCCESS) return null;

        List<BerTlv> certTags = tlvs.findAll(new BerTag(TAG_CERT_STR));
        if (certTags == null || certTags.isEmpty() || certTags.size() != CERTS_COUNT)
            return null;

        List<String> result = new ArrayList<>();
        for (BerTlv tag : certTags) {
            if (tag != null) {
                result.add(tag.getTextValue());
            } else return null;
        }
        return result;
    }

    /**
     * The port is opened and closed inside every call, so no connection survives between requests.
     * The finally block releases the port even after a timeout or a CAD exception, and close
     * errors are only printed, so they never replace the original outcome.
     */
    private BerTlvs send(byte[] message) throws SerialInvalidParamsException, SerialOpenException, SerialHardwareException, SerialTimeoutException, SerialDataReadException, SerialNotOpenedException, SerialDataWriteException, CADMissedACKException, CADMissedSTXException, CADFrameException {
        try {
            AbstractTerminal.getInstance().getSerial().open(BaseSerial.BaudRate.BAUD_RATE_115200, BaseSerial.DataBits.DATA_BITS_8, BaseSerial.Parity.NO, BaseSerial.StopBits.STOP_BITS_1, BaseSerial.Port.RS232);
            AbstractTerminal.getInstance().getSerial().write(message);

            // The order is fixed: first a single status byte, then the reply starting with STX. A
            // non-ACK byte or no byte gives CADMissedACKException, and a missing STX gives
            // CADMissedSTXException.
            boolean status = waitAndCheckStatus();
            if (!status) throw new CADMissedACKException();

            status = waitResponse();
            if (!status) throw new CADMissedSTXException();

            int length = waitLength();
            // Zero covers both a declared length of zero and a length byte that never arrived.
            if (length == 0) throw new CADFrameException();

            // payload plus trailing LRC byte
            return getResponse(length + 1);
        } finally {
            try {
                BaseSerial serial = AbstractTerminal.getInstance().getSerial();
                if (serial != null) serial.close();
            } catch (SerialNotOpenedException | SerialCloseException | SerialHardwareException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the two length bytes one at a time and yields 0 if either read returns nothing; a
     * timeout sends NAK before rethrowing. For example, bytes 0x01 0x2C give 300.
     */
    private int waitLength() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialTimeoutException, SerialDataReadException, SerialDataWriteException, SerialOpenException {
        byte[] length = new byte[2];
        try {
            byte[] bytes = AbstractTerminal.getInstance().getSerial().read(BYTE_TIMEOUT, 1);
            if (bytes == null || bytes.length == 0) return 0;
            length[0] = bytes[0];
            bytes = AbstractTerminal.getInstance().getSerial().read(BYTE_TIMEOUT, 1);
            if (bytes == null || bytes.length == 0) return 0;
            length[1] = bytes[0];
        } catch (SerialTimeoutException e) {
            sendNAK();
            throw e;
        } catch (SerialOpenException e) {
            throw e;
        }
        return getLength(length);
    }

    private boolean waitAndCheckStatus() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialTimeoutException, SerialDataReadException, SerialOpenException {
        byte[] bytes = AbstractTerminal.getInstance().getSerial().read(STATUS_TIMEOUT, 1);
        if (bytes == null || bytes.length != 1) return false;
        if (cadCallback != null) cadCallback.connected();
        return bytes[0] == ACK;
    }

    private boolean waitResponse() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialTimeoutException, SerialDataReadException, SerialOpenException {
        byte[] bytes = AbstractTerminal.getInstance().getSerial().read(RESPONSE_TIMEOUT, 1);
        if (bytes == null || bytes.length != 1) return false;
        return bytes[0] == STX;
    }

    /**
     * Reads the payload and LRC in one read. Any read failure, empty data or LRC mismatch sends
     * NAK before throwing. A frame that parses to no TLVs is also NAKed, but it returns an empty
     * BerTlvs instead of throwing, so callers simply find no tags. Only a non-empty parse is
     * ACKed.
     */
    private BerTlvs getResponse(int length) throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialTimeoutException, SerialDataReadException, SerialDataWriteException, CADFrameException, SerialOpenException {
        byte[] responseMsg;
        try {
            responseMsg = AbstractTerminal.getInstance().getSerial().read(RESPONSE_TIMEOUT, length);
        } catch (SerialNotOpenedException | SerialInvalidParamsException | SerialDataReadException | SerialHardwareException | SerialTimeoutException | SerialOpenException e) {
            sendNAK();
            throw e;
        }

        if (responseMsg == null || responseMsg.length == 0 || !checkLRC(responseMsg)) {
            sendNAK();
            throw new CADFrameException();
        }

        BerTlvs tlvs = getDataFromCADFrameMessage(responseMsg);

        if (tlvs == null || tlvs.getList() == null || tlvs.getList().isEmpty()) {
            sendNAK();
            return new BerTlvBuilder().buildTlvs();
        }

        sendACK();
        return tlvs;
    }

    private void sendNAK() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialDataWriteException, SerialOpenException {
        byte[] data = {NAK};
        AbstractTerminal.getInstance().getSerial().write(data);
    }

    private void sendACK() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialDataWriteException, SerialOpenException {
        byte[] data = {ACK};
        AbstractTerminal.getInstance().getSerial().write(data);
    }

    private byte[] generateTestMessage() {
        return buildCADFrameMessage(new BerTlvBuilder().addByte(new BerTag(TAG_COMMAND), COMMAND_TEST).buildArray());
    }

    /**
     * The integration string goes under the CSR tag. The terminal info follows with its line
     * breaks flattened to ", ", or as an empty string when the info is null.
     */
    private byte[] generateRequestCertsMessage(String integration) {
        return buildCADFrameMessage(new BerTlvBuilder()
                .addByte(new BerTag(TAG_COMMAND), COMMAND_GET_CERTS)
                .addText(new BerTag(TAG_CSR_STR), integration)
                .addText(new BerTag(TAG_SERIAL_NUMBER), AbstractTerminal.getInstance().getSN())
                .addText(new BerTag(TAG_ADDITIONAL_DATA), getAdditionalData())
                .buildArray());
    }

    private String getAdditionalData() {
        String info = AbstractTerminal.getInstance().getInfo();
        return info != null ? info.replace("\n", ", ") : "";
    }

    /**
     * The final byte is the LRC, so parsing stops one byte short of the end; getResponse has
     * already ensured the array is non-empty.
     */
    private BerTlvs getDataFromCADFrameMessage(byte[] msg) {
        return new BerTlvParser().parse(msg, 0, msg.length - 1);
    }

    /**
     * For example, the test payload 40 01 00 becomes 02 00 03 40 01 00 40, where the final 0x40 is
     * the XOR of every earlier byte, including STX and the length. Payloads must stay under 65536
     * bytes to fit the length field.
     */
    private byte[] buildCADFrameMessage(byte[] data) {
        byte[] lengthData = getLength(data.length);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(STX);
        outputStream.write(lengthData, 0, lengthData.length);
        outputStream.write(data, 0, data.length);
        byte LCRbyte = generateLRC(outputStream.toByteArray());
        outputStream.write(LCRbyte);
        return outputStream.toByteArray();
    }

    private byte generateLRC(byte[] data) {
        byte lrcByte = 0;
        for (byte b : data) {
            lrcByte ^= b;
        }
        return lrcByte;
    }

    /**
     * The received bytes lack STX and the length, so the frame is rebuilt around the payload and
     * its LRC is compared with the last received byte. This works because the LRC covers STX and
     * the length, and the rebuilt length equals the payload length.
     */
    private boolean checkLRC(byte[] data) {
        if (data == null) return false;
        byte[] d = new byte[data.length - 1];
        System.arraycopy(data, 0, d, 0, data.length - 1);
        byte[] bytes = buildCADFrameMessage(d);
        return data[data.length - 1] == bytes[bytes.length - 1];
    }

    private byte[] getLength(int length) {
        // This is a big-endian split: 300 gives {0x01, 0x2C}, and only the low 16 bits are kept.
        return new byte[]{(byte) (length >> 8), (byte) length};
    }

    private int getLength(byte[] l) {
        // Masking with 0xFF stops sign extension, so a high byte of 0x80 adds 32768 instead of
        // going negative; the result always lies between 0 and 65535.
        return ((0xFF & l[0]) << 8) | (0xFF & l[1]);
    }

    public interface CADConnectedCallback {
        void connected();
    }

    public enum CADErrors implements ErrorCode {
        CAD_MISSED_ACK(1),
        CAD_MISSED_STX(2),
        CAD_FRAME_ERROR(3);

        private final int code;

        CADErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_CAD;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Builds one decimal code as the module value times 1000 plus the error value; for
            // example, CAD_FRAME_ERROR with a module value of 7 reads "7003".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
