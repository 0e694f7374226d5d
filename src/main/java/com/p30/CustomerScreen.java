/*
 * Drives the pinpad's customer display. Message methods fetch translated strings from Translator
 * and pass them to setDisplayText, which wraps them to 26-character rows, centres them vertically
 * on the 10-row screen and draws each row after clearing. displayEnterPin instead prepares the
 * prompt for a later pinpad PIN read through PPPreGetPwd_Api. setDefaultDispalyText builds the
 * same centred rows as PinpadFace records and sends them in one call.
 */
package com.p30;

import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.LcdExApi;
import com.ex.trans.api.PinpadApi;
import com.ex.utils.PinpadFace;
import com.sdk.common.Translator;
import com.sdk.common.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CustomerScreen implements BaseCustomerScreen {

    private static final String TAG = CustomerScreen.class.getCanonicalName();
    /**
     * Screen rows and characters per row; as constant ints they narrow to byte implicitly in the
     * getters below.
     */
    private final int NUMBER_OF_LINES = 10;
    private final int LINE_WIDTH = 26;

    @Override
    public void clear() {
        LcdExApi.ScrClsEx_Api();
    }

    @Override
    public void displayTextCP1251(String str) {
        setDisplayText(str);
    }

    @Override
    public void displayTextAtLine(String str, int row) {
        setDisplayText(str, row);
    }

    @Override
    public void clearCustomerScreen() {
        LcdExApi.ScrClsEx_Api();
    }

    @Override
    public void displayBitmap(CustomerScreenMsg msg, boolean clearOnly, int time) {
        // Not implemented
    }

    @Override
    public void displayWelcomeStr() {
        LcdExApi.ScrClsEx_Api();
        String message = Translator.getInstance().get("PINPAD_HELLO_MESSAGE");
        setDisplayText(message);
    }

    @Override
    public void displayWait() {
        String message = Translator.getInstance().get("PLEASE_WAIT");
        setDisplayText(message);
    }

    @Override
    public void displayEnterCard(String arg) {
        String message = Translator.getInstance().get("INSER_OR_TAP_CARD");
        // The caller's text goes on its own row below the translated prompt.
        String str = message + "\n" + arg;
        setDisplayText(str);
    }

    @Override
    public void displayEnterPin() {
        String message = Translator.getInstance().get("ENTER_PIN");
        setInputPinText(message);
    }

    @Override
    public void displaySuccess() {
        String message = Translator.getInstance().get("PINPAD_SUCCESS_MESSAGE");
        setDisplayText(message);
    }

    @Override
    public void displayDecline() {
        String message = Translator.getInstance().get("PINPAD_DECLINE_MESSAGE");
        setDisplayText(message);
    }

    @Override
    public byte getNumberOfLines() {
        return NUMBER_OF_LINES;
    }

    @Override
    public byte getLineWidth() {
        return LINE_WIDTH;
    }

    private void setDisplayText(String text) {
        Logger.instance().i(TAG, "setDisplayText (" + text + ")");

        List<String> lines = getLinesMessage(text);
        clear();

        // Vertical centring: 3 rows start at (10 - 3) / 2 = 3 and fill rows 3, 4 and 5.
        int line = getLineStart(lines.size());

        for (String msg : lines) {
            String str;
            try {
                // Re-decodes the UTF-8 bytes as GBK for the display call. If the charset is
                // unavailable, the row is skipped and line is not advanced, so later rows move up.
                str = new String(msg.getBytes(StandardCharsets.UTF_8), "GBK");
            } catch (Exception ignored) {
                Logger.instance().w(TAG, String.format("Failed convert '%s' to GBK charsetName", msg));
                continue;
            }
            LcdExApi.ScrDispEx_Api(line, 1, str, 0x08);
            line++;
        }
    }

    private void setDisplayText(String text, int row) {
        Logger.instance().i(TAG, "setDisplayText (" + text + ", " + row + ")");
        String str;
        try {
            str = new String(text.getBytes(StandardCharsets.UTF_8), "GBK");
        } catch (Exception ignored) {
            Logger.instance().w(TAG, String.format("Failed convert '%s' to GBK charsetName", text));
            return;
        }

        // Unlike the one-argument form, this neither clears the screen nor wraps the text; it is
        // drawn as is at the given row.
        LcdExApi.ScrDispEx_Api(row, 1, str, 0x08);
    }

    public void setDefaultDispalyText(String text) {
        List<PinpadFace> faces = new ArrayList<>();
        List<String> lines = getLinesMessage(text);

        int line = getLineStart(lines.size());

        for (String s : lines) {
            PinpadFace pinpadFace = new PinpadFace();
            // Each row's UTF-8 bytes go into a zero-filled 64-byte buffer, so a row may encode to
            // at most 64 bytes. There is no GBK conversion here, and rows start at column 0.
            byte[] screenBuf = new byte[64];
            byte[] src = s.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(src, 0, screenBuf, 0, src.length);
            pinpadFace.setScrBuf(screenBuf);
            pinpadFace.setCol(0);
            pinpadFace.setAtr(8);
            pinpadFace.setRow(line);
            faces.add(pinpadFace);
            line++;
        }

        LcdExApi.ScrPinpadFaceEx_Api(faces, faces.size());
    }

    private void setInputPinText(String text) {
        LcdExApi.ScrClsEx_Api();

        // The prompt is sent as UTF-8 bytes; the length byte below is buffer.length + 3, so a
        // 9-byte prompt gives 12, and the value wraps for prompts over 252 bytes.
        byte[] buffer = text.getBytes(StandardCharsets.UTF_8);

        final byte DSP_ROW = 4;
        ByteArrayOutputStream pinpadGetPwdDsp = new ByteArrayOutputStream();
        try {
            pinpadGetPwdDsp.write(new byte[]{});
            pinpadGetPwdDsp.write(new byte[]{});
            pinpadGetPwdDsp.write(new byte[]{});
            // prompt len
            pinpadGetPwdDsp.write(new byte[]{(byte) (buffer.length + 3)});
            pinpadGetPwdDsp.write(new byte[]{});
            // prompt message
            pinpadGetPwdDsp.write(buffer);
            pinpadGetPwdDsp.write(new byte[]{});
        } catch (IOException e) {
            Logger.instance().w(TAG, "Failed create input pin text message, exception:" + e.getLocalizedMessage());
        }

        if (pinpadGetPwdDsp.size() > 0) {
            // DSP_ROW 4 goes in the second byte of the position array, and the record built above
            // is passed with its size.
            PinpadApi.PPPreGetPwd_Api(new byte[]{0x00, DSP_ROW}, (byte) 2, pinpadGetPwdDsp.toByteArray(), pinpadGetPwdDsp.size());
        }
    }

    private List<String> getLinesMessage(String text) {
        // Each newline-separated part is passed to Utils.stringTrimLength with the line width, and
        // every piece it returns becomes one row, in order.
        String[] lines = text.split("\n");

        List<String> result = new ArrayList<>(0);
        for (String line : lines) {
            String[] split = Utils.stringTrimLength(line, getLineWidth());
            for (String s : split) {
                result.add(s);
            }
        }
        return result;
    }

    private int getLineStart(int countLines) {
        // Clamped to 0 when there are more rows than fit, so 12 rows give (10 - 12) / 2 = -1 and
        // are drawn from row 0.
        int result = (NUMBER_OF_LINES - countLines) / 2;
        if (result <= 0) {
            result = 0;
        }
        return result;
    }
}
