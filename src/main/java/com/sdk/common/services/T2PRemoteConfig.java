/*
 * Supplies the T2P endpoint settings to RemoteConfig: a DNS host over HTTPS, 60-second connect and
 * read timeouts, and the AppConstants keys for IP, DNS name, protocol, port and address type. It
 * also reports itself as usable as the default.
 */
package com.sdk.common.services;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.sdk.common.AppConstants;

public class T2PRemoteConfig extends RemoteConfig {

    /**
     * RemoteService.internalInit applies both values with TimeUnit.SECONDS.
     */
    private final static long CONNECT_TIMEOUT = 60;    //Seconds
    private final static long READ_TIMEOUT = 60;       //Seconds

    public final static String DEFAULT_IP = "t2p.ca.terminal.example";
    public final static String DEFAULT_PORT = "7777";
    /**
     * If the API URL built from these defaults contains "https:", RemoteService adds the
     * client-certificate TLS setup.
     */
    public final static Protocol DEFAULT_PROTOCOL = Protocol.HTTPS;
    public final static AddressType DEFAULT_ADDRESS_TYPE = AddressType.DNS;

    @Override
    protected boolean isUseAsDefault() {
        return true;
    }

    @Override
    protected AddressType getDefaultAddressType() {
        return DEFAULT_ADDRESS_TYPE;
    }

    @Override
    protected Protocol getDefaultProtocol() {
        return DEFAULT_PROTOCOL;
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
    long getConnectionTimeout() {
        return CONNECT_TIMEOUT;
    }

    @Override
    long getReadTimeout() {
        return READ_TIMEOUT;
    }

    @Override
    String getIpKey() {
        return AppConstants.KEY_CA_PREF_IP;
    }

    @Override
    String getDnsKey() {
        return AppConstants.KEY_CA_PREF_DNS;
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


}
