/*
 * Base for a remote service whose subclasses supply JSON handling, settings lookup, address
 * details and start and stop logic, while this class guards the lifecycle. init runs internalInit
 * once under serviceLock. reload stops the service, stores a new address through updateApiUrl and
 * runs internalInit again. buildAddress turns address parts into a URL string.
 */
package com.torrovik.common;

import android.content.Context;

import com.torrovik.common.exceptions.IncorrectAddressException;
import com.google.gson.Gson;

public abstract class T2PRemoteService {
    protected final String TAG = getClass().getCanonicalName();

    protected long CONNECT_TIMEOUT;

    protected long READ_TIMEOUT;

    protected boolean initialized = false;

    protected final Object serviceLock = new Object();

    protected abstract Gson getGson();

    protected abstract void stop();

    protected abstract String getPropertiesData(Context context, String key);

    protected abstract String getPropertiesData(Context context, String key, String def);

    protected abstract void updateApiUrl(Context context, String dns, AddressType addressType, String port, Protocol protocol);

    protected abstract void internalInit(Context context) throws IncorrectAddressException;

    public abstract AddressType getAddressType(Context context);

    public abstract String getApiUrl(Context context);

    public abstract Protocol getProtocol(Context context);

    public abstract String getDNS(Context context);

    public abstract String getIP(Context context);

    public abstract String getPort(Context context);

    public void init(Context context) throws IncorrectAddressException {
        synchronized (serviceLock) {
            if (!initialized) {
                internalInit(context);
                // The flag is set only after internalInit returns, so if it throws
                // IncorrectAddressException the flag stays false and a later init tries again.
                initialized = true;
            }
        }
    }

    public void reload(Context context, String dns, AddressType addresType, String port, Protocol protocol) throws IncorrectAddressException {
        synchronized (serviceLock) {
            stop();
            // The flag is cleared before reconfiguring, so if updateApiUrl or internalInit throws,
            // the service stays marked uninitialized and init will retry.
            initialized = false;
            updateApiUrl(context, dns, addresType, port, protocol);
            internalInit(context);
            initialized = true;
        }
    }

    public static String buildAddress(String dns, String port, Protocol protocol) {
        if (dns != null && !dns.isEmpty() && protocol != null) {
            if (port != null && !port.isEmpty())
                return String.format("%1$s://%2$s:%3$s", protocol.value(), dns, port);
            else
                return String.format("%1$s://%2$s", protocol.value(), dns);
        }
        // Reached when dns is null or empty or protocol is null.
        return "";
    }

    public interface Canceller {
        boolean cancelled();
    }
}
