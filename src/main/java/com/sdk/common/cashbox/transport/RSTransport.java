/*
 * Serves cashbox requests over an RS232 serial port. run opens the port using the COM/USB
 * settings. It then loops, reading chunks until one ends in a zero byte and joining them into one
 * request string. Each request goes to a pooled thread that calls the CashboxHandler and writes
 * any non-null byte reply back to the same port. stop clears the running flag and closes the port,
 * and run checks that flag before every read.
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

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class RSTransport extends AbstractTransport<String, byte[]> {
    private static final String TAG = RSTransport.class.getName();
    private CashboxSettings.ComUsbSettings settings;
    /**
     * Starts true and nothing here sets it back, so after stop a new run still opens the port but
     * leaves its loop at once.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    public RSTransport(CashboxSettings.ComUsbSettings settings) {
        Logger.instance().i(TAG, "RCTransport constructor");
        this.settings = settings;
    }

    @Override
    public void run() {
        try {
            // With a cached pool, reading goes on while earlier requests are still being handled,
            // and each reply is written when its own task finishes.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

            // Opening failures, including a non-hex baud rate, jump to the outer catch and end run
            // after a single log line.
            openSerial();

            while (isRunning.get()) {
                // A fresh builder is made for each request, so on a timeout the partial text is
                // dropped along with it.
                final StringBuilder requestBuilder = new StringBuilder();
                try {
                    byte[] readData;
                    // Read until a chunk ends with a zero byte
                    do {
                        if (!isRunning.get()) {
                            break;
                        }
                        // The terminator lets the read return as soon as the buffer ends in a zero
                        // byte.
                        readData = AbstractTerminal.getInstance().getSerial().read(1000, 1024, new BaseSerial.Terminator() {
                            @Override
                            public boolean terminate(byte[] buffer) {
                                return buffer != null && buffer.length > 0 && buffer[buffer.length - 1] == (byte) 0;
                            }
                        });
                        // String.trim strips characters up to and including space, so the trailing
                        // zero byte is removed before appending; for example, the bytes "PING\0"
                        // add "PING". The bytes are decoded with the platform default charset.
                        requestBuilder.append(new String(readData).trim());
                    } while (readData[readData.length - 1] != (byte) 0);
                } catch (SerialTimeoutException e) {
                    // A timeout restarts the outer loop, which checks isRunning again before the
                    // next read.
                    continue;
                }

                // The lambda returns null, which makes it a Callable, so an exception from the
                // handler stays inside the Future that nothing reads.
                executor.submit(() -> {
                    byte[] responseData = getCashboxHandler().requestHandler(requestBuilder.toString());
                    // A null reply means nothing is written back for this request.
                    if (responseData != null) {
                        try {
                            AbstractTerminal.getInstance().getSerial().write(responseData);
                        } catch (Exception e) {
                            Logger.instance().e(TAG, "Failed to write answer: " + Log.getStackTraceString(e));
                        }
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            Logger.instance().e(TAG, e.toString());
        }
    }

    @Override
    public void stop() {
        // Because the flag is cleared first, the loop will not begin another read once the current
        // one returns.
        isRunning.set(false);
        try {
            AbstractTerminal.getInstance().getSerial().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSerial() throws SerialInvalidParamsException, SerialOpenException, SerialHardwareException {
        CashboxSettings.ComUsbSettings.StopBits stopBits = settings.getStopBits();

        // Defaults to 1, which also covers any StopBits value other than _1 and _2.
        int numStopBits = 1;
        switch (stopBits) {
            case _1: {
                numStopBits = 1;
                break;
            }
            case _2: {
                numStopBits = 2;
                break;
            }
        }

        // The baud rate setting is hexadecimal text, so "2580" parses to 9600 before it is mapped
        // to a BaudRate.
        int intBaudRate = Integer.parseInt(settings.getBaudrate(), 16);

        BaseSerial.BaudRate baudRate = BaseSerial.BaudRate.fromIntValue(intBaudRate);
        BaseSerial.DataBits dataBits = BaseSerial.DataBits.fromIntValue(settings.getNumberOfBits());
        BaseSerial.Parity parity = BaseSerial.Parity.fromIntValue(settings.getParity().getValue());
        BaseSerial.StopBits serialStopBits = BaseSerial.StopBits.fromIntValue(numStopBits);

        // The port is RS232 whatever the settings say.
        AbstractTerminal.getInstance().getSerial().open(baudRate, dataBits, parity, serialStopBits, BaseSerial.Port.RS232);
    }
}
