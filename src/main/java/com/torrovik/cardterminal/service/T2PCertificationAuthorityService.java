/*
 * Singleton client for the certificate authority that forwards init, hello, getCerts and check to
 * its parent. Connection settings live in app preferences: the saved address type picks whether
 * the IP or the DNS entry is the host, with port and protocol stored beside them. updateApiUrl
 * writes these entries, and getApiUrl reads them back to build the server URL. Gson is limited to
 * @Expose fields.
 */
package com.torrovik.cardterminal.service;

import android.content.Context;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.AppConstants;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.services.T2PRemoteConfig;
import com.sdk.common.services.aria.BaseCurlRemoteService;
import com.sdk.common.utils.database.preferences.AppPreferences;

public class T2PCertificationAuthorityService  extends CAT2PRemoteServiceImpl {

    /**
     * Double-checked locking: the volatile field is read once into a local, and only if it is null
     * does a thread lock and check again, so threads arriving together still create one instance.
     */
    public static T2PCertificationAuthorityService getInstance() {
        T2PCertificationAuthorityService localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = T2PCertificationAuthorityService.ourInstance;
                if (localInstance == null) {
                    localInstance = new T2PCertificationAuthorityService();
                    T2PCertificationAuthorityService.ourInstance = localInstance;
                }
            }
        }
        return localInstance;
    }

    @Override
    public CAT2PResponseMessage init(CAInitRequestMessage messageData) throws NotInitializedException, NetworkException {
        return super.init(messageData);
    }

    @Override
    public CAT2PResponseMessage hello(CAInitRequestMessage messageData) throws NotInitializedException, NetworkException {
        return super.hello(messageData);
    }

    @Override
    public CAT2PResponseMessage getCerts(CAT2PCertRequestMessage messageData) throws NotInitializedException, NetworkException {
        return super.getCerts(messageData);
    }

    @Override
    public CAT2PResponseMessage check(CAT2PCertRequestMessage messageData) throws NotInitializedException, NetworkException {
        return super.check(messageData);
    }

    /**
     * Getter ip from properties
     */
    @Override
    public String getIP(Context context) {
        // An empty IP entry falls back to the fixed host name.
        return getPropertiesData(context, AppConstants.KEY_CA_PREF_IP, "ca.terminal.example");
    }

    /**
     * Getter for dns from properties
     */
    @Override
    public String getDNS(Context context) {
        // Unlike getIP there is no default, so an empty DNS entry stays empty.
        return getPropertiesData(context, AppConstants.KEY_CA_PREF_DNS);
    }

    /**
     * Getter for address type from properties
     */
    @Override
    public AddressType getAddressType(Context context) {
        // An empty entry falls back to the default type's name, which lookup turns back into the
        // enum.
        String data = getPropertiesData(context, AppConstants.KEY_CA_PREF_ADDRESS_TYPE, T2PRemoteConfig.DEFAULT_ADDRESS_TYPE.name());
        return (data != null) ? AddressType.lookup(data) : null;
    }

    /**
     * Getter for port from properties
     */
    @Override
    public String getPort(Context context) {
        // Defaults to 7777, the same port getApiUrl uses when no host is stored.
        return getPropertiesData(context, AppConstants.KEY_CA_PREF_PORT, "7777");
    }

    /**
     * Getter for protocol from properties
     */
    @Override
    public Protocol getProtocol(Context context) {
        // An empty entry falls back to the default protocol's value string before lookup.
        String data = getPropertiesData(context, AppConstants.KEY_CA_PREF_PROTOCOL, T2PRemoteConfig.DEFAULT_PROTOCOL.value());
        return  (data != null) ? Protocol.lookup(data) : null;
    }

    /**
     * Getter for server url built from properties
     */
    @Override
    public String getApiUrl(Context context) {
            // Port and protocol are read here without the defaults that getPort and getProtocol
            // apply.
            String address = getHostAddress(context);
            String port = AppPreferences.getData(context, AppConstants.KEY_CA_PREF_PORT);
            Protocol protocol = Protocol.lookup(AppPreferences.getData(context, AppConstants.KEY_CA_PREF_PROTOCOL));

            // An empty host, for example type DNS with an empty DNS entry, switches the whole URL
            // to the fixed host, port 7777 and the default protocol, ignoring any stored port.
            if (address.isEmpty()) {
                return buildAddress("ca.terminal.example", "7777", T2PRemoteConfig.DEFAULT_PROTOCOL);
            } else {
                return buildAddress(address, port, protocol);
            }
    }

    /**
     * Save server url to properties
     */
    @Override
    protected void updateApiUrl(Context context, String address, AddressType addressType, String port, Protocol protocol) {
        // Type, port and protocol are saved on every call, but the address goes only under the key
        // matching its type; the other key keeps its old value, and getHostAddress reads back
        // whichever key the saved type names.
        AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_ADDRESS_TYPE, addressType.name());
        AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_PORT, port);
        AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_PROTOCOL, protocol.value());

        if (addressType == AddressType.IP) {
            AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_IP, address);
        } else if (addressType == AddressType.DNS) {
            AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_DNS, address);
        }
    }

    /**
     * Getter for gson
     */
    @Override
    protected Gson getGson() {
        // Only @Expose fields are read or written, and each field of the response models carries
        // that annotation.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    private static final Object lock = new Object();
    private static volatile T2PCertificationAuthorityService ourInstance;

    /**
     * Hands the Retrofit interface to the parent and sets both inherited timeouts to 60; private,
     * so instances come only from getInstance.
     */
    private T2PCertificationAuthorityService() {
        super(T2PCertificationAuthorityApi.class);
        CONNECT_TIMEOUT = 60;
        READ_TIMEOUT = 60;
    }

    /**
     * Getter  for field from properties
     */
    @Override
    protected String getPropertiesData(Context context, String name, String defaultValue) {
        // An empty stored value counts as unset and is replaced by defaultValue.
        String data = AppPreferences.getData(context, name);
        return !data.isEmpty() ? data : defaultValue;
    }

    /**
     * Getter  for field from properties
     */
    @Override
    protected String getPropertiesData(Context context, String name) {
        String data = AppPreferences.getData(context, name);
        return !data.isEmpty() ? data : "";
    }

    @Override
    protected BaseCurlRemoteService.Destination destination() { return BaseCurlRemoteService.Destination.CA; }

    private String getHostAddress(Context context) {
        String ip = AppPreferences.getData(context, AppConstants.KEY_CA_PREF_IP);
        String dns = AppPreferences.getData(context, AppConstants.KEY_CA_PREF_DNS);
        // When lookup gives null, the default type is used; a type other than DNS or IP yields an
        // empty host, which sends getApiUrl to its fixed fallback.
        AddressType addressType = AddressType.lookup(AppPreferences.getData(context, AppConstants.KEY_CA_PREF_ADDRESS_TYPE));
        if (addressType == null)
            addressType = T2PRemoteConfig.DEFAULT_ADDRESS_TYPE;
        if (addressType == AddressType.DNS) {
            return dns;
        } else if (addressType == AddressType.IP) {
            return ip;
        } else {
            return "";
        }
    }
}
