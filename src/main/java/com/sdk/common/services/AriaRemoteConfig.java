/*
 * Supplies RemoteConfig with the defaults and preference keys for one server connection: a DNS
 * host over HTTPS on port 5443, both timeouts at 60, and the KEY_PREF_* names from AppConstants.
 * How stored preference values and these defaults are combined is decided in RemoteConfig. This
 * class only answers its hooks with constants.
 */
package com.sdk.common.services;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.sdk.common.AppConstants;

public class AriaRemoteConfig extends RemoteConfig {

    /**
     * Used as a host name, which matches the DNS default address type below.
     */
    private static final String DEFAULT_IP = "pos-demo.example";
    /**
     * Kept as text because RemoteConfig receives the port as a String.
     */
    private static final String DEFAULT_PORT = "5443";
    /**
     * Returned from isUseAsDefault. It is false here, while CaRemoteConfig returns true.
     */
    private static final boolean USE_AS_DEFAULT = false;
    /**
     * The unit depends on how RemoteConfig applies the value. Read and connect use the same
     * figure.
     */
    private static final long CONNECT_TIMEOUT = 60l;
    private static final long READ_TIMEOUT = 60l;
    private static final Protocol DEFAULT_PROTOCOL = Protocol.HTTPS;
    private static final AddressType DEFAULT_ADDRESS_TYPE = AddressType.DNS;

    public AriaRemoteConfig() {
    }

    @Override
    protected String getDefaultIp() {
        return DEFAULT_IP;
    }

    @Override
    protected String getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    long getReadTimeout() {
        return READ_TIMEOUT;
    }

    @Override
    long getConnectionTimeout() {
        return CONNECT_TIMEOUT;
    }

    @Override
    protected AddressType getDefaultAddressType()
    {
        return DEFAULT_ADDRESS_TYPE;
    }

    @Override
    protected Protocol getDefaultProtocol() {
        return DEFAULT_PROTOCOL;
    }

    /**
     * These are the general KEY_PREF_* names, while CaRemoteConfig answers the same hooks with the
     * KEY_CA_PREF_* set.
     */
    @Override
    protected String getIpKey() {
        return AppConstants.KEY_PREF_IP;
    }

    @Override
    protected String getDnsKey(){
        return AppConstants.KEY_PREF_DNS;
    }

    @Override
    protected String getProtocolKey() {
        return AppConstants.KEY_PREF_PROTOCOL;
    }

    @Override
    protected String getPortKey() {
        return AppConstants.KEY_PREF_PORT;
    }

    @Override
    protected String getAddressTypeKey(){
        return AppConstants.KEY_PREF_ADDRESS_TYPE;
    }

    @Override
    protected boolean isUseAsDefault() {
        return USE_AS_DEFAULT;
    }
}
