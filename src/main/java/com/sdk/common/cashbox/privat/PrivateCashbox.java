/*
 * Handles incoming JSON requests for the PRIVAT protocol. Each string is mapped to a
 * PrivateRequest and run against the cashbox listener, and its reply bytes are returned with a
 * trailing zero byte. Requests marked one-at-a-time are serialized by an atomic flag, so a second
 * one that arrives while the first runs gets a busy reply instead.
 */
package com.sdk.common.cashbox.privat;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.GsonBuilder;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.AbstractCashbox;
import com.sdk.common.cashbox.CashboxHandler;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public class PrivateCashbox extends AbstractCashbox {

    private static final String TAG = PrivateCashbox.class.getName();

    private static final byte TERMINATOR = 0;

    /**
     * True while a one-at-a-time request runs; compareAndSet lets exactly one caller in without a
     * lock.
     */
    private AtomicBoolean inPayment = new AtomicBoolean(false);

    public PrivateCashbox() {
        setCashboxHandler((CashboxHandler<String, byte[]>) json -> {
            byte[] result = null;
            PrivateRequest request = null;
            try {
                request = convertPrivateRequest(json);

                if (request.isOneAtTime() ) {
                    if (inPayment.compareAndSet(false, true)) {
                        result = request.handleRequest(cashboxListener);
                        inPayment.set(false);
                    } else {
                        result = request.getBusyResponse();
                    }
                } else {
                    result = request.handleRequest(cashboxListener);
                }

            } catch (Exception e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                if (request != null) {
                    request.setError(true);
                    if (request.isOneAtTime()) inPayment.set(false);
                    result = request.handleRequest(cashboxListener);
                }
            }

            if (result != null) {

                // Appends the zero terminator, so a 3-byte reply becomes 4 bytes whose last byte
                // is 0.
                byte[] data = new byte[result.length + 1];
                System.arraycopy(result, 0, data, 0, result.length); // copy data
                data[result.length] = TERMINATOR;

                return data;
            }
            return null;
        });
    }

    @Override
    public CashboxSettings.ECRSettings.Protocol getProtocol() {
        return CashboxSettings.ECRSettings.Protocol.PRIVAT;
    }

    /**
     * Gson hands the whole object to PrivateDeserializer, which picks the concrete class. The
     * result is null for an unknown method.
     */
    public static PrivateRequest convertPrivateRequest(String data) {
        return new GsonBuilder()
                .registerTypeAdapter(PrivateRequest.class, new PrivateDeserializer())
                .excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(data, PrivateRequest.class);
    }

}
