/*
 * Keeps one active cashbox transport matching the current settings. updateTransport compares
 * incoming settings with the stored ones. On a change it stops the old transport, builds a new one
 * for the configured protocol and link type, and starts it on a fresh thread. The isRunning flag
 * keeps startTransport from launching a second thread until stop clears it.
 */
package com.sdk.common.cashbox.transport;

import android.content.Context;
import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.CashboxHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransportController {

    /**
     * Log entries from this class appear under TCPTransport's class name.
     */
    private final String TAG = TCPTransport.class.getName();

    private CashboxSettings settings;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AbstractTransport transport;

    /**
     * Returns true whenever the settings changed, even if the new transport failed to start.
     * Returns false for null settings, missing ECR settings, or settings equal to the stored ones.
     */
    public boolean updateTransport(CashboxSettings cashboxSettings, Context context) {
        if (cashboxSettings == null || cashboxSettings.getEcrSettings() == null) {
            Logger.instance().w(TAG, "Transport was not set due empty settings");
            return false;
        }
        // On the first call settings is null, so by the equals contract any non-null argument
        // counts as a change. The new settings are stored before starting, so a failed start is
        // not retried for the same settings.
        if (!cashboxSettings.equals(settings)) {
            settings = cashboxSettings;
            try {
                stop();
                initTrasport(context);
                startTransport();
            } catch (RuntimeException e) {
                Logger.instance().w(TAG, "Failed too start transport: " + Log.getStackTraceString(e));
            }
            return true;
        } else {
            Logger.instance().d(TAG, "Transport not need to be updated");
            return false;
        }
    }

    /**
     * Applies only to the transport that exists now; one built by a later updateTransport does not
     * get the handler from this call.
     */
    public void setCashboxHandler(CashboxHandler cashboxHandler) {
        if (transport != null)
            transport.setCashboxHandler(cashboxHandler);
    }

    public AbstractTransport getTransport() {
        return transport;
    }

    private void initTrasport(Context context) {
        CashboxSettings.ECRSettings settingsECR = settings.getEcrSettings();

        if (settingsECR.getCashRegisterProtocol() == null) {
            Logger.instance().w(TAG, "ECR settings is null, Transport was not set");
            return;
        }

        // If the protocol or link type matches no case, transport keeps its previous value. A null
        // communication type makes the inner switch throw NullPointerException, which
        // updateTransport catches and logs.
        switch (settingsECR.getCashRegisterProtocol()) {
            case ASAP:
                transport = new ASAPTransport(context, settings);
                break;
            case PRIVAT:
                switch (settingsECR.getCommunicationType()) {
                    case ETHERNET:
                        transport = new TCPTransport(settings.getEthernetSettings());
                        break;
                    case USB:
                        transport = new UsbTransport(settings.getComUsbSettings());
                        break;
                    case COM:
                        transport = new RSTransport(settings.getComUsbSettings());
                        break;
                    default:
                        Logger.instance().e(TAG, "PRIVAT Transport was not set");
                }
                break;
            default:
                Logger.instance().w(TAG, "Transport was not set due empty settings");
        }
    }

    private void startTransport() {
        // The exception is caught and logged by updateTransport.
        if (transport == null)
            throw new RuntimeException("");
        if (isRunning.compareAndSet(false, true)) {
            new Thread(transport).start();
        }
    }

    public void stop() {
        if (transport != null)
            transport.stop();
        // Clearing the flag lets the next startTransport launch a thread.
        isRunning.set(false);
    }
}
