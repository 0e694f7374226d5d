/*
 * Supplies RemoteConfig with a second set of settings: a literal IP address over plain HTTP on
 * port 7777, both timeouts at 60, and the KEY_CA_PREF_* preference keys. Unlike AriaRemoteConfig,
 * it reports itself as the default through isUseAsDefault.
 */
package com.sdk.common.services;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.sdk.common.AppConstants;

public class CaRemoteConfig extends RemoteConfig {

    /**
     * An IP literal, which matches the IP default address type below.
     */
    private static final String DEFAULT_IP = "203.0.113.10";
    private static final String DEFAULT_PORT = "7777";
    private static final long CONNECT_TIMEOUT = 60l;
    private static final long READ_TIMEOUT = 60l;
    private static final Protocol DEFAULT_PROTOCOL = Protocol.HTTP;
    private static final AddressType DEFAULT_ADDRESS_TYPE = AddressType.IP;


    public CaRemoteConfig() {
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
    protected AddressType getDefaultAddressType() {
        return DEFAULT_ADDRESS_TYPE;
    }

    @Override
    protected Protocol getDefaultProtocol() {
        return DEFAULT_PROTOCOL;
    }

    /**
     * These key overrides are package-private, where AriaRemoteConfig declares them protected.
     * Both forms override only while the class stays in RemoteConfig's package.
     */
    @Override
    String getIpKey() {
        return AppConstants.KEY_CA_PREF_IP;
    }

    @Override
    String getProtocolKey() {
        return AppConstants.KEY_CA_PREF_PROTOCOL;
    }

    @Override
    String getPortKey() {
        return AppConstants.KEY_CA_PREF_PORT;
    }

    @Override
    String getAddressTypeKey() {
        return AppConstants.KEY_CA_PREF_ADDRESS_TYPE;
    }



    @Override
    String getDnsKey() {
        return AppConstants.KEY_CA_PREF_DNS;
    }

    /**
     * Hard-coded true, while AriaRemoteConfig returns its false USE_AS_DEFAULT.
     */
    @Override
    protected boolean isUseAsDefault() {
        return true;
    }
}
