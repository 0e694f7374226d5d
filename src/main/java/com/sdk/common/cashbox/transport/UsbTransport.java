/*
 * Serves cashbox requests over the terminal's USB serial port. run opens the port from the stored
 * settings, then loops reading chunks until a zero byte ends a request. It decodes each request as
 * UTF-8 and hands every non-empty one to the cashbox handler on a cached thread pool, which writes
 * the response back to the same serial port. stop clears the running flag and closes the port,
 * which ends the loop.
 */
package com.sdk.common.cashbox.transport;

import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbTransport extends AbstractTransport<String, byte[]> {

    private static final String TAG = UsbTransport.class.getName();
    /**
     * Starts true and is cleared only by stop, so an instance stopped once does not serve again: a
     * new run would open the port and exit the loop at once.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    private CashboxSettings.ComUsbSettings settings;

    public UsbTransport(CashboxSettings.ComUsbSettings settings) {
        Logger.instance().i(TAG, "UsbTransport constructor");
        this.settings = settings;
    }

    @Override
    public void run() {
        try {
            // Cached pool: a request gets a new thread when none is idle, so slow handlers do not
            // hold up reading.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
            // Invalid parameters, open failures and hardware errors are thrown out of run here and
            // logged by the outer catch.
            openSerial();
            while (isRunning.get()) {
                byte[] chunk;
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                try {
                    do {
                        // Checked before each read so that stop ends a request in progress without
                        // another read.
                        if (!isRunning.get())
                            break;

                        // The terminator reports true when the data gathered ends in a zero byte,
                        // the same test the loop condition makes.
                        chunk = AbstractTerminal.getInstance().getSerial().read(1000, 1024, new BaseSerial.Terminator() {
                            @Override
                            public boolean terminate(byte[] data) {
                                return data != null
                                        && data.length > 0
                                        && data[data.length - 1] == 0;
                            }
                        });

                        // An empty read ends the current request instead of indexing chunk[-1]
                        // below.
                        if (chunk.length == 0)
                            break;

                        received.write(chunk, 0, chunk.length);

                    } while (chunk[chunk.length - 1] != 0);
                } catch (SerialTimeoutException ignore) {
                    continue;
                }

                // The bytes are decoded once, so a multibyte character split across reads stays
                // whole.
                String result = new String(received.toByteArray(), StandardCharsets.UTF_8).trim();

                // trim removes trailing NUL terminators. An inner NUL cuts the text, so "PAY\0X"
                // becomes "PAY".
                int nulIndex = result.indexOf(0);
                if (nulIndex != -1) {
                    result = result.substring(0, nulIndex);
                }

                if (result.isEmpty()) {
                    continue;
                }

                String finalRequestData = result;
                // The lambda returns null, so submit treats it as a Callable; an exception thrown
                // by the handler or the write is kept in the unused Future rather than logged.
                executor.submit(() -> {
                    byte[] responseData = getCashboxHandler().requestHandler(finalRequestData);
                    if (responseData != null) {
                        // The write runs on the pool thread, so when several requests are in
                        // flight the responses follow completion order, not arrival order.
                        AbstractTerminal.getInstance().getSerial().write(responseData);
                        Logger.instance().d(TAG, "OUT <<<" + new String(responseData, StandardCharsets.UTF_8));
                    }
                    return null;
                });

            }
        } catch (Exception e) {
            // Any exception from opening or reading ends run after logging; the port is not closed
            // on this path.
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        // Cleared before closing so the loop sees it on its next check.
        isRunning.set(false);
        try {
            // Close errors are printed rather than logged, and stop still completes.
            AbstractTerminal.getInstance().getSerial().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSerial() throws SerialInvalidParamsException, SerialOpenException, SerialHardwareException {
        CashboxSettings.ComUsbSettings.StopBits stopBits = settings.getStopBits();
        // Any value other than _2 maps to one stop bit.
        int numStopBits = 1;
        switch (stopBits) {
            case _2:
                numStopBits = 2;
                break;
            default:
                break;
        }

        // The baud rate string is parsed as hexadecimal, so "2580" gives 9600 before fromIntValue
        // maps it.
        BaseSerial.BaudRate baudRate = BaseSerial.BaudRate.fromIntValue(Integer.parseInt(settings.getBaudrate(), 16));
        BaseSerial.DataBits dataBits = BaseSerial.DataBits.fromIntValue(settings.getNumberOfBits());
        BaseSerial.Parity parity = BaseSerial.Parity.fromIntValue(settings.getParity().getValue());
        BaseSerial.StopBits serialStopBits = BaseSerial.StopBits.fromIntValue(numStopBits);

        // run, the response writer and stop all use this same shared serial instance from the
        // terminal.
        AbstractTerminal.getInstance().getSerial().open(baudRate, dataBits, parity, serialStopBits, BaseSerial.Port.USB);
    }
}
