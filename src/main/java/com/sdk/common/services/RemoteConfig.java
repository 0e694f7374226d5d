/*
 * Resolves a server endpoint from stored app preferences, with subclasses supplying the preference
 * keys, default values, timeouts and whether defaults apply. The getters each read one setting.
 * getApiUrl combines the address type, IP or DNS name, port and protocol into a URL, and
 * updateApiUrl writes those same settings back. isUseAsDefault decides whether a missing setting
 * falls back to the subclass default or resolves to an empty value.
 */
package com.sdk.common.services;

import android.content.Context;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.sdk.common.utils.database.preferences.AppPreferences;

public abstract class RemoteConfig {
    abstract long getConnectionTimeout();
    abstract long getReadTimeout();
    abstract boolean isUseAsDefault();

    abstract String getIpKey();
    abstract String getDefaultIp();

    abstract String getDnsKey();

    abstract String getAddressTypeKey();
    abstract AddressType getDefaultAddressType();

    abstract String getDefaultPort();
    abstract String getPortKey();

    abstract Protocol getDefaultProtocol();
    abstract String getProtocolKey();

    public String getIP(Context context) {
        return getProperty(context, getIpKey(), getDefaultIp());
    }

    public String getDNS(Context context) {
        return getProperty(context, getDnsKey(), getDefaultIp());
    }

    public String getPort(Context context) {
        return getProperty(context, getPortKey(), getDefaultPort());
    }

    public Protocol getProtocol(Context context) {
        String protocol = getProperty(context, getProtocolKey(), getDefaultProtocol().value());
        return protocol != null ? Protocol.lookup(protocol) : null;
    }

    protected static String buildAddress(String ip, String port, Protocol protocol) {
        if (ip == null || ip.isEmpty() || protocol == null) {
            return "";
        }

        if (port == null || port.isEmpty()) {
            return String.format("%1$s://%2$s", protocol.value(), ip);
        }

        return String.format("%1$s://%2$s:%3$s",
            protocol.value(), ip, port);
    }

    /**
     * Unlike the single getters, this reads through getAppPreference, which passes the default
     * straight to AppPreferences instead of checking for an empty string.
     */
    public String getApiUrl(Context context) {
        return buildAddress(getHostAddress(context),
            getAppPreference(context, getPortKey(), getDefaultPort()),
            Protocol.lookup(getAppPreference(context, getProtocolKey(), getDefaultProtocol().value())));
    }

    private String getHostAddress(Context context){
        String ip = getAppPreference(context, getIpKey(), getDefaultIp());
        String dns = getAppPreference(context, getDnsKey(), getDefaultIp());
        // The address type picks the host: DNS returns the stored DNS name, IP the stored IP, and
        // any other or unknown type gives "", which makes getApiUrl return "".
        AddressType type = AddressType.lookup(getAppPreference(context, getAddressTypeKey(), getDefaultAddressType().name()));
        if (type == AddressType.DNS) {
            return dns;
        } else if (type == AddressType.IP) {
            return ip;
        }
        return "";
    }

    /**
     * type and protocol must not be null. The address is stored only under the key for its type,
     * so the other host setting keeps its old value.
     */
    public void updateApiUrl(Context context, String address,
                             AddressType type, String port,
                             Protocol protocol) {
        AppPreferences.saveData(context, getAddressTypeKey(), type.name());
        AppPreferences.saveData(context, getPortKey(), port);
        AppPreferences.saveData(context, getProtocolKey(), protocol.value());
        if (type == AddressType.IP){
            AppPreferences.saveData(context, getIpKey(), address);
        }else
            if (type == AddressType.DNS){
            AppPreferences.saveData(context, getDnsKey(), address);
        }
    }

    public AddressType getAddressType(Context context) {
        String addressType = getProperty(context, getAddressTypeKey(), getDefaultAddressType().name());
        return addressType != null ? AddressType.lookup(addressType) : null;
    }

    /**
     * If isUseAsDefault is true, an empty stored value becomes defaultValue; otherwise it stays
     * "".
     */
    private String getProperty(Context context, String key, String defaultValue) {
        return isUseAsDefault()
            ? getPropertiesData(context, key, defaultValue)
            : getPropertiesData(context, key);
    }

    private String getAppPreference(Context context, String key, String defaultValue) {
        return isUseAsDefault()
            ? AppPreferences.getData(context, key, defaultValue)
            : AppPreferences.getData(context, key);
    }

    private String getPropertiesData(Context context, String key, String defaultValue) {
        // Expects AppPreferences.getData to return a non-null string, since isEmpty is called on
        // it directly.
        String data = AppPreferences.getData(context, key);
        return data.isEmpty() ? defaultValue : data;
    }

    private String getPropertiesData(Context context, String key) {
        String data = AppPreferences.getData(context, key);
        return data.isEmpty() ? "" : data;
    }
}
