/*
 * Holds the settings PaymentLogic reads during init: the Aria and CA server addresses, application
 * details, launcher flag, package name and request timeout. Callers fill it through setters and
 * pass it to setConfig before init. Application uses chained setters. Address fixes host and port
 * at construction, while protocol and type fall back to HTTP and DNS.
 */
package com.sdk.pos;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;

public class SDKConfig {
    /**
     * Optional: when null, the command and streaming services are reloaded with null host, port,
     * protocol and type unless a stored host URI supplies them.
     */
    private Address ariaAddress;
    /**
     * Read without a null check when PaymentLogic reloads the CA service, so it must be set for
     * that reload to succeed.
     */
    private Address caAddress;
    private String packageName;
    private boolean isLauncher;
    private Application application;
    /**
     * Copied from ASAPConfig when this object is created, so later changes there do not reach an
     * existing config.
     */
    private long requestTimeout = ASAPConfig.getRequestTimeout();

    public Address getAriaAddress() {
        return ariaAddress;
    }

    public void setAriaAddress(Address ariaAddress) {
        this.ariaAddress = ariaAddress;
    }

    public Address getCaAddress() {
        return caAddress;
    }

    public void setCaAddress(Address caAddress) {
        this.caAddress = caAddress;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isLauncher() {
        return isLauncher;
    }

    public void setLauncher(boolean launcher) {
        isLauncher = launcher;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public long getRequestTimeout() {
        return this.requestTimeout;
    }

    public void setRequestTimeout(long timeout) {
        this.requestTimeout = timeout;
    }

    /**
     * Package-private, with a package-private constructor, so only code in com.sdk.pos builds one;
     * each setter returns this so calls can be chained.
     */
    static class Application {
        private String id;
        private String flavor;
        private Class activityClass;
        private String flagStartService;
        private String finishActivityAction;
        private String version;
        /**
         * PaymentLogic turns tap-to-phone mode on only when this equals Device.TAP2PHONE.
         */
        private Device device;

        Application() {
        }

        public String getId() {
            return id;
        }

        public Application setId(String id) {
            this.id = id;
            return this;
        }

        public String getFlavor() {
            return flavor;
        }

        public Application setFlavor(String flavor) {
            this.flavor = flavor;
            return this;
        }

        public Class getActivityClass() {
            return activityClass;
        }

        public Application setActivityClass(Class activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public String getFlagStartService() {
            return flagStartService;
        }

        public Application setFlagStartService(String flagStartService) {
            this.flagStartService = flagStartService;
            return this;
        }

        public String getFinishActivityAction() {
            return finishActivityAction;
        }

        public Application setFinishActivityAction(String finishActivityAction) {
            this.finishActivityAction = finishActivityAction;
            return this;
        }

        public String getVersion() {
            return version;
        }

        public Application setVersion(String version) {
            this.version = version;
            return this;
        }

        public Device getDevice() {
            return device;
        }

        public Application setDevice(Device device) {
            this.device = device;
            return this;
        }
    }

    /**
     * Host and port are final and kept as strings; protocol defaults to HTTP and type to DNS
     * unless a constructor that takes them is used.
     */
    public static class Address {
        private final String host;
        private final String port;
        private Protocol protocol = Protocol.HTTP;
        private AddressType type = AddressType.DNS;

        public Address(String host, String port) {
            this.host = host;
            this.port = port;
        }

        public Address(String host, String port, AddressType type) {
            this(host, port);
            this.type = type;
        }

        public Address(String host, String port, Protocol protocol) {
            this(host, port);
            this.protocol = protocol;
        }

        public Address(String host, String port, Protocol protocol, AddressType type) {
            this(host, port);
            this.protocol = protocol;
            this.type = type;
        }

        /**
         * These getters are package-private, so only classes in com.sdk.pos, such as PaymentLogic,
         * can read an address back.
         */
        String getHost() {
            return host;
        }

        String getPort() {
            return port;
        }

        Protocol getProtocol() {
            return protocol;
        }

        AddressType getType() {
            return type;
        }
    }
}
