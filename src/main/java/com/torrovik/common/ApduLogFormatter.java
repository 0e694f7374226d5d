/*
 * Renders an APDU command as a multi-line log block, either as an outgoing request with header
 * bytes and input data, or as a card response with status words and output data. The constructor
 * flag fixes which layout is used. Both layouts are framed by marker lines naming the command,
 * found from its class and instruction bytes or shown as their hex. Data is printed as hex rows of
 * sixteen bytes beside a text rendering. Formatting a response also truncates the command's output
 * buffer in place to its reported length.
 */
package com.torrovik.common;

import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.LogFormatter;
import com.google.common.base.Joiner;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApduLogFormatter implements LogFormatter<APDUCommand> {

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private boolean isRequest;

    public ApduLogFormatter(boolean isRequest){
        this.isRequest = isRequest;
    }

    @Override
    public String format(APDUCommand apduCommand) {
        StringBuilder sb = new StringBuilder(" \n");
        if(isRequest) {
            sb.append("[ExchangeAPDU.============== IN ==============]  ")
                    .append(getClaInsType(apduCommand.getCla(), apduCommand.getIns()))
                    .append("\n");

            // The label row and value row line up because getSpace pads each hex byte to its
            // label's width; for example, "00" under "CLA" becomes "00 ".
            sb.append(" CLA INS P1 P2")
                    .append("\n ")
                    .append(getSpace("CLA", ByteUtils.byteToHexString(apduCommand.getCla()))).append(" ")
                    .append(getSpace("INS", ByteUtils.byteToHexString(apduCommand.getIns()))).append(" ")
                    .append(getSpace("P1", ByteUtils.byteToHexString(apduCommand.getP1()))).append(" ")
                    .append(getSpace("P2", ByteUtils.byteToHexString(apduCommand.getP2())))
                    .append("\n Data[")
                    .append(Integer.toString(apduCommand.getDataIn().length, 16)).append(" (").append(apduCommand.getDataIn().length).append(")]:")
                    .append("\n")
                    .append(getDataBlock(apduCommand.getDataIn()))
                    .append("\n")
                    .append("[ExchangeAPDU.============== END =============]  ")
                    .append(getClaInsType(apduCommand.getCla(), apduCommand.getIns()))
                    .append("\n");
        }
        else {
            // Replaces the command's output data with its first getDataOutLen bytes. The caller's
            // object is changed, later readers see the shortened array, and the dump below covers
            // only those bytes.
            apduCommand.setDataOut(replaceByIndex(apduCommand.getDataOut(), apduCommand.getDataOutLen()));
            sb.append("[ExchangeAPDU.============== OUT =============]  ")
                    .append(getClaInsType(apduCommand.getCla(), apduCommand.getIns()))
                    .append("\n");
            sb.append(" SW1 SW2")
                    .append("\n ").append(getSpace("SW1", ByteUtils.byteToHexString(apduCommand.getSwa())))
                    .append(" ").append(getSpace("SW2", ByteUtils.byteToHexString(apduCommand.getSwb())))
                    .append("\n")
                    .append(" Data[").append(Integer.toString(apduCommand.getDataOutLen(), 16)).append(" (").append(apduCommand.getDataOutLen()).append(")]:")
                    .append("\n")
                    .append(getDataBlock(apduCommand.getDataOut()))
                    .append("\n")
                    .append("[ExchangeAPDU.============== END =============]  ")
                    .append(getClaInsType(apduCommand.getCla(), apduCommand.getIns()))
                    .append("\n");
        }
        return sb.toString();
    }

    /**
     * Null data gives an empty block. Each row holds up to sixteen bytes: their hex joined by
     * spaces and left-aligned in a fifty-character column, then their text form. Twenty bytes
     * yield rows of sixteen and four; a full row of hex is 47 characters wide.
     */
    private String getDataBlock(byte[] data){
        if(data == null)
            return "";

        List<String> lines = new ArrayList<>();

        for (int i = 0; i < data.length; i += 16) {
            byte[] copyRange = Arrays.copyOfRange(data, i, Math.min(i + 16, data.length));
            List<String> sublines = new ArrayList<>();
            for (byte b : copyRange) {
                sublines.add(ByteUtils.byteToHexString(b));
            }
            lines.add(String.format(" %-50s %s", Joiner.on(" ").join(sublines), getTextData(copyRange)));
        }

        return Joiner.on("\n").join(lines);
    }

    /**
     * Copies the first dataOutLen bytes into a new array. Zero gives an empty array; a null
     * source, or a length beyond the source array, throws.
     */
    private byte[] replaceByIndex(byte[] byteApdu, int dataOutLen){
        List<Byte> apduList = new ArrayList<>();

        for (int i = 0; i < dataOutLen; i++){
            apduList.add(byteApdu[i]);
        }

        byte[] newDataOut = new byte[apduList.size()];

        for (int i = 0; i < apduList.size(); i++)
            newDataOut[i] = apduList.get(i);

        return newDataOut;
    }

    private String getTextData(byte[] data){
        String textData;
        try {
           // Decodes as US-ASCII, replacing bytes above 127 with ".", then turns control
           // characters into "." as well, so each byte maps to one character. If decoding throws,
           // the raw bytes are decoded with the platform default charset instead.
           CharsetDecoder cs = StandardCharsets.US_ASCII.newDecoder();
           cs.onMalformedInput(CodingErrorAction.REPLACE);
           cs.onUnmappableCharacter(CodingErrorAction.REPLACE);
           cs.replaceWith(".");
           CharBuffer parsed = cs.decode(ByteBuffer.wrap(data));
           textData =  String.valueOf(parsed).replaceAll("\\p{Cntrl}",".");
        } catch(Exception e) {
            textData = new String(data);
        }
        return textData;
    }

    /**
     * Pads value on the right with spaces up to key's length. A value as long as key, or longer,
     * is returned unchanged.
     */
    private String getSpace(String key, String value){
        StringBuilder sb = new StringBuilder(value);
        for (int i = 0; i < key.length() - value.length(); i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Maps known class and instruction pairs to command names. Java bytes are signed, so
     * instruction codes of 0x80 and above are written as negative literals. Unknown pairs fall
     * back to the two bytes in hex.
     */
    private String getClaInsType(byte cla, byte ins){
        byte[] commandHeader = new byte[] {cla, ins};
        String hexCommand = ByteUtils.bytesToHexString(commandHeader);

        if(cla == 0) {
            if (ins == -78)
                return "READ RECORD";
            if (ins == -120)
                return "INTERNAL AUTHENTICATE";
            if (ins == -92)
                return "SELECT";
        }

        if(cla == 0) {
            if (ins == -126)
                return "EXTERNAL AUTHENTICATE";
            if (ins == -124)
                return "GET CHALLENGE";
            if (ins == 32)
                return "VERIFY";
        }

        if(cla == -128) {
            if (ins == -86)
                return "COMPLETE TRANSACTION";
            if (ins == -22)
                return "EXCHANGE RELAY RESISTANCE DATA";
            if (ins == -82)
                return "GENERATE AC";
            if (ins == -54)
                return "GET DATA";
            if (ins == -90)
                return "PERFORM TRANSACTION";
            if (ins == -88)
                return "GET PROCESSING OPTIONS";
        }

        if(cla == -124 || cla == -116) {
            if(ins == 22)
                return "CARD BLOCK";
            if(ins == 24)
                return "APPLICATION UNBLOCK";
            if(ins == 30)
                return "APPLICATION BLOCK";
            if(ins == 36)
                return "PIN CHANGE/UNBLOCK";
        }

        return hexCommand;
    }
}
