/*
 * Holds the cash-register connection configuration as four optional sections: the ECR section with
 * protocol, link type and flags, then serial line parameters, Bluetooth pairing data and Ethernet
 * addressing. Each section is a plain mutable bean with value-based equals, hashCode and toString.
 * Fields carry Gson's @Expose annotation for JSON serialization. Enum fields map to numeric codes
 * through fromIntValue, which returns null for unknown codes. getEcrSettings is the one accessor
 * with logic: it logs when the ECR section, its communication type or its protocol is missing, but
 * returns the value unchanged, and none of the setters validate.
 */
package com.sdk.common;

import com.torrovik.utils.logger.Logger;
import com.google.gson.annotations.Expose;
import com.sdk.common.cashbox.transport.TCPTransport;

import java.util.Objects;

public class CashboxSettings
{
    private final String TAG = TCPTransport.class.getName();

    /**
     * Each of the four sections may be null, for example on a freshly constructed instance or
     * after deserializing JSON that lacks it; only ecrSettings gets a null check, in its getter.
     */
    @Expose
    private ECRSettings ecrSettings;
    @Expose
    private ComUsbSettings comUsbSettings;
    @Expose
    private BluetoothSettings bluetoothSettings;
    @Expose
    private EthernetSettings ethernetSettings;

    /**
     * Groups the cash-register protocol, the link type and three boolean flags; equality covers
     * all five fields, so changing any single flag makes two instances unequal.
     */
    public static class ECRSettings
    {
        /**
         * Each constant carries an explicit numeric code that differs from its ordinal: ASAP has
         * ordinal 0 but code 1, so code and ordinal must not be used interchangeably.
         */
        public enum Protocol
        {
            ASAP(1),
            PRIVAT(2);
            private final int value;

            Protocol(int value)
            {
                this.value = value;
            }

            public int getValue()
            {
                return value;
            }

            /**
             * Linear scan over values() matching the stored code, not the ordinal; fromIntValue(2)
             * gives PRIVAT, while 0 or 3 match nothing and fall through to null, so callers must
             * null-check the result.
             */
            public static Protocol fromIntValue(int value)
            {
                for (Protocol protocol : Protocol.values())
                {
                    if (protocol.getValue() == value)
                    {
                        return protocol;
                    }
                }
                return null; // Return null if no matching value found
            }
        }

        /**
         * Codes run 1 to 5 in declaration order; a new constant needs a code not already taken,
         * because fromIntValue returns the first constant whose code matches.
         */
        public enum CommunicationType
        {
            COM(1),
            USB(2),
            BLUETOOTH(3),
            ETHERNET(4),
            INTENT(5);

            private final int value;

            CommunicationType(int value)
            {
                this.value = value;
            }

            public int getValue()
            {
                return value;
            }

            /**
             * Same lookup as Protocol.fromIntValue: fromIntValue(4) returns ETHERNET, and any
             * value outside 1..5 returns null.
             */
            public static CommunicationType fromIntValue(int value)
            {
                for (CommunicationType type : CommunicationType.values())
                {
                    if (type.getValue() == value)
                    {
                        return type;
                    }
                }
                return null;
            }
        }

        /**
         * Unset booleans default to false and unset enum fields to null; the outer getEcrSettings
         * logs a missing communicationType or cashRegisterProtocol but does not replace it.
         */
        @Expose
        private boolean allowedToStartTransaction;
        @Expose
        private boolean connectingWithHostViaCashier;
        @Expose
        private Protocol cashRegisterProtocol;
        @Expose
        private CommunicationType communicationType;
        @Expose
        private boolean printChequeOnTerminal;

        /**
         * The getClass() comparison means a subclass instance is never equal to a plain
         * ECRSettings, and vice versa.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ECRSettings that = (ECRSettings) o;
            // Enum fields are compared with ==, which is exact because enum constants are
            // singletons; two null enum fields also count as equal.
            return allowedToStartTransaction == that.allowedToStartTransaction && connectingWithHostViaCashier == that.connectingWithHostViaCashier && cashRegisterProtocol == that.cashRegisterProtocol && communicationType == that.communicationType && printChequeOnTerminal == that.printChequeOnTerminal;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same five fields that equals compares, so equal objects get equal hash
            // codes; both lists must change together when a field is added.
            return Objects.hash(allowedToStartTransaction, connectingWithHostViaCashier, cashRegisterProtocol, communicationType, printChequeOnTerminal);
        }

        @Override
        public String toString()
        {
            return "ECRSettings{" + "allowedToStartTransaction=" + allowedToStartTransaction + ", connectingWithHostViaCashier=" + connectingWithHostViaCashier + ", cashRegisterProtocol=" + cashRegisterProtocol + ", communicationType=" + communicationType + ", printChequeOnTerminal=" + printChequeOnTerminal + '}';
        }

        public boolean isAllowedToStartTransaction()
        {
            return allowedToStartTransaction;
        }

        public boolean isConnectingWithHostViaCashier()
        {
            return connectingWithHostViaCashier;
        }

        public Protocol getCashRegisterProtocol()
        {
            return cashRegisterProtocol;
        }

        public CommunicationType getCommunicationType()
        {
            return communicationType;
        }

        public void setAllowedToStartTransaction(boolean allowedToStartTransaction)
        {
            this.allowedToStartTransaction = allowedToStartTransaction;
        }

        public void setConnectingWithHostViaCashier(boolean connectingWithHostViaCashier)
        {
            this.connectingWithHostViaCashier = connectingWithHostViaCashier;
        }

        public void setCashRegisterProtocol(Protocol cashRegisterProtocol)
        {
            this.cashRegisterProtocol = cashRegisterProtocol;
        }

        public void setCommunicationType(CommunicationType communicationType)
        {
            this.communicationType = communicationType;
        }

        public boolean isPrintChequeOnTerminal() {
            return printChequeOnTerminal;
        }

        public void setPrintChequeOnTerminal(boolean printChequeOnTerminal) {
            this.printChequeOnTerminal = printChequeOnTerminal;
        }
    }

    /**
     * Serial line parameters; baudrate is kept as a String and numberOfBits as an int, with no
     * parsing or range checks anywhere in this class.
     */
    public static class ComUsbSettings
    {
        /**
         * Codes here start at 0, unlike Protocol and CommunicationType, so each Parity code
         * happens to equal its ordinal; lookups still go through getValue and fromIntValue.
         */
        public enum Parity
        {
            NONE(0),
            EVEN(1),
            ODD(2);

            private final int value;

            Parity(int value)
            {
                this.value = value;
            }

            public int getValue()
            {
                return value;
            }

            public static Parity fromIntValue(int value)
            {
                for (Parity parity : Parity.values())
                {
                    if (parity.getValue() == value)
                    {
                        return parity;
                    }
                }
                return null;
            }
        }

        /**
         * Constant names begin with an underscore because a Java identifier cannot start with a
         * digit; codes 0, 1, 2 equal the ordinals of _1, _2, _1_5.
         */
        public enum StopBits
        {
            _1(0),
            _2(1),
            _1_5(2);

            private final int value;

            StopBits(int value)
            {
                this.value = value;
            }

            public int getValue()
            {
                return value;
            }

            /**
             * Maps codes 0, 1, 2 to _1, _2, _1_5; any other code, such as 3 or -1, yields null.
             */
            public static StopBits fromIntValue(int value)
            {
                for (StopBits stopBits : StopBits.values())
                {
                    if (stopBits.getValue() == value)
                    {
                        return stopBits;
                    }
                }
                return null;
            }
        }

        /**
         * portNumber and numberOfBits default to 0 when unset, the String and enum fields to null.
         */
        @Expose
        private int portNumber;
        @Expose
        private String baudrate;
        @Expose
        private int numberOfBits;
        @Expose
        private Parity parity;
        @Expose
        private StopBits stopBits;

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ComUsbSettings that = (ComUsbSettings) o;
            // baudrate goes through Objects.equals, so two null baud rates are equal and a null
            // never throws; the ints compare by value and the enums by reference.
            return portNumber == that.portNumber && numberOfBits == that.numberOfBits && Objects.equals(baudrate, that.baudrate) && parity == that.parity && stopBits == that.stopBits;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(portNumber, baudrate, numberOfBits, parity, stopBits);
        }

        @Override
        public String toString()
        {
            return "ComUsbSettings{" + "portNumber=" + portNumber + ", baudrate='" + baudrate + '\'' + ", numberOfBits=" + numberOfBits + ", party=" + parity + ", stopBits=" + stopBits + '}';
        }

        public int getPortNumber()
        {
            return portNumber;
        }

        public String getBaudrate()
        {
            return baudrate;
        }

        public int getNumberOfBits()
        {
            return numberOfBits;
        }

        public Parity getParity()
        {
            return parity;
        }

        public StopBits getStopBits()
        {
            return stopBits;
        }


        public void setPortNumber(int portNumber)
        {
            this.portNumber = portNumber;
        }

        public void setBaudrate(String baudrate)
        {
            this.baudrate = baudrate;
        }

        public void setNumberOfBits(int numberOfBits)
        {
            this.numberOfBits = numberOfBits;
        }

        public void setParity(Parity parity)
        {
            this.parity = parity;
        }

        public void setStopBits(StopBits stopBits)
        {
            this.stopBits = stopBits;
        }
    }

    /**
     * Pairing data; requirePinCode and pinCode are stored independently, so a pin may be set while
     * requirePinCode is false, and nothing in this class ties them together.
     */
    public static class BluetoothSettings
    {
        @Expose
        private String deviceName;
        @Expose
        private boolean requirePinCode;
        @Expose
        private String pinCode;
        @Expose
        private boolean deviceVisibilityIndicator;


        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BluetoothSettings that = (BluetoothSettings) o;
            // String fields use Objects.equals, so a null deviceName or pinCode equals only
            // another null, without throwing.
            return requirePinCode == that.requirePinCode && deviceVisibilityIndicator == that.deviceVisibilityIndicator && Objects.equals(deviceName, that.deviceName) && Objects.equals(pinCode, that.pinCode);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(deviceName, requirePinCode, pinCode, deviceVisibilityIndicator);
        }

        @Override
        public String toString()
        {
            return "BluetoothSettings{" + "deviceName='" + deviceName + '\'' + ", requirePinCode=" + requirePinCode + ", pinCode='" + pinCode + '\'' + ", deviceVisibilityIndicator=" + deviceVisibilityIndicator + '}';
        }

        public String getDeviceName()
        {
            return deviceName;
        }

        public boolean isRequirePinCode()
        {
            return requirePinCode;
        }

        public String getPinCode()
        {
            return pinCode;
        }

        public boolean isDeviceVisibilityIndicator()
        {
            return deviceVisibilityIndicator;
        }

        public void setDeviceName(String deviceName)
        {
            this.deviceName = deviceName;
        }

        public void setRequirePinCode(boolean requirePinCode)
        {
            this.requirePinCode = requirePinCode;
        }

        public void setPinCode(String pinCode)
        {
            this.pinCode = pinCode;
        }

        public void setDeviceVisibilityIndicator(boolean deviceVisibilityIndicator)
        {
            this.deviceVisibilityIndicator = deviceVisibilityIndicator;
        }
    }

    /**
     * Addressing data for a network link; every address, the port and the timeout are Strings, so
     * nothing is parsed or range-checked here and equality is by exact text, for example "8080"
     * and "08080" are different ports.
     */
    public static class EthernetSettings
    {
        @Expose
        private boolean connectingInitiatorIsCashier;
        @Expose
        private boolean equalsNetworkInterface;
        @Expose
        private boolean useDHCP;
        @Expose
        private String terminalIp;
        @Expose
        private String subnetMask;
        @Expose
        private String defaultGateway;
        @Expose
        private String mainDNS;
        @Expose
        private String secondDNS;
        @Expose
        private String cashierIp;
        @Expose
        private String tcpIpPort;
        @Expose
        private String timeout;

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EthernetSettings that = (EthernetSettings) o;
            // Compares the three flags and all eight String fields; hashCode's argument list must
            // stay identical to this set when a field is added.
            return connectingInitiatorIsCashier == that.connectingInitiatorIsCashier && equalsNetworkInterface == that.equalsNetworkInterface && useDHCP == that.useDHCP && Objects.equals(terminalIp, that.terminalIp) && Objects.equals(subnetMask, that.subnetMask) && Objects.equals(defaultGateway, that.defaultGateway) && Objects.equals(mainDNS, that.mainDNS) && Objects.equals(secondDNS, that.secondDNS) && Objects.equals(cashierIp, that.cashierIp) && Objects.equals(tcpIpPort, that.tcpIpPort) && Objects.equals(timeout, that.timeout);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(connectingInitiatorIsCashier, equalsNetworkInterface, useDHCP, terminalIp, subnetMask, defaultGateway, mainDNS, secondDNS, cashierIp, tcpIpPort, timeout);
        }

        @Override
        public String toString()
        {
            return "EthernetSettings{" + "connectingInitiatorIsCashier=" + connectingInitiatorIsCashier + ", equalsNetworkInterface=" + equalsNetworkInterface + ", useDHCP=" + useDHCP + ", terminalIp='" + terminalIp + '\'' + ", subnetMask='" + subnetMask + '\'' + ", defaultGateway='" + defaultGateway + '\'' + ", mainDNS='" + mainDNS + '\'' + ", secondDNS='" + secondDNS + '\'' + ", cashierIp='" + cashierIp + '\'' + ", tcpIpPort='" + tcpIpPort + '\'' + ", timeout='" + timeout + '\'' + '}';
        }

        public boolean isConnectingInitiatorIsCashier()
        {
            return connectingInitiatorIsCashier;
        }

        public boolean isEqualsNetworkInterface()
        {
            return equalsNetworkInterface;
        }

        public boolean isUseDHCP()
        {
            return useDHCP;
        }

        public String getTerminalIp()
        {
            return terminalIp;
        }

        public String getSubnetMask()
        {
            return subnetMask;
        }

        public String getDefaultGateway()
        {
            return defaultGateway;
        }

        public String getMainDNS()
        {
            return mainDNS;
        }

        public String getSecondDNS()
        {
            return secondDNS;
        }

        public String getCashierIp()
        {
            return cashierIp;
        }

        public String getTcpIpPort()
        {
            return tcpIpPort;
        }

        public String getTimeout()
        {
            return timeout;
        }

        public void setConnectingInitiatorIsCashier(boolean connectingInitiatorIsCashier)
        {
            this.connectingInitiatorIsCashier = connectingInitiatorIsCashier;
        }

        public void setEqualsNetworkInterface(boolean equalsNetworkInterface)
        {
            this.equalsNetworkInterface = equalsNetworkInterface;
        }

        public void setUseDHCP(boolean useDHCP)
        {
            this.useDHCP = useDHCP;
        }

        public void setTerminalIp(String terminalIp)
        {
            this.terminalIp = terminalIp;
        }

        public void setSubnetMask(String subnetMask)
        {
            this.subnetMask = subnetMask;
        }

        public void setDefaultGateway(String defaultGateway)
        {
            this.defaultGateway = defaultGateway;
        }

        public void setMainDNS(String mainDNS)
        {
            this.mainDNS = mainDNS;
        }

        public void setSecondDNS(String secondDNS)
        {
            this.secondDNS = secondDNS;
        }

        public void setCashierIp(String cashierIp)
        {
            this.cashierIp = cashierIp;
        }

        public void setTcpIpPort(String tcpIpPort)
        {
            this.tcpIpPort = tcpIpPort;
        }

        public void setTimeout(String timeout)
        {
            this.timeout = timeout;
        }
    }

    /**
     * Checks in order: missing section, then missing communication type, then missing protocol.
     * The else-if chain logs at most one error, so with both enum fields null only the
     * communication-type message appears. It never throws and returns the field as it is, null
     * included, so callers must still check for null themselves.
     */
    public ECRSettings getEcrSettings()
    {
        if (ecrSettings == null)
        {
            Logger.instance().e(TAG, "EcrSettings is null. Transport isn't created.");
        }
        else if (ecrSettings.getCommunicationType() == null)
        {
            Logger.instance().e(TAG, "ecrSettings.getCommunicationType() is null. Transport isn't created.");
        }
        else if (ecrSettings.getCashRegisterProtocol() == null)
        {
            Logger.instance().e(TAG, "ecrSettings.getCashRegisterProtocol() is null. Transport isn't created.");
        }

        // The stored object itself is returned, not a copy, so changes made through it alter this
        // CashboxSettings directly.
        return ecrSettings;
    }

    /**
     * Unlike getEcrSettings, the remaining section getters do no checks or logging and may return
     * null.
     */
    public ComUsbSettings getComUsbSettings()
    {
        return comUsbSettings;
    }

    public BluetoothSettings getBluetoothSettings()
    {
        return bluetoothSettings;
    }

    public EthernetSettings getEthernetSettings()
    {
        return ethernetSettings;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CashboxSettings that = (CashboxSettings) o;
        // Delegates to each section's equals through Objects.equals; two instances whose sections
        // are all null, such as two fresh CashboxSettings, are equal.
        return Objects.equals(ecrSettings, that.ecrSettings) && Objects.equals(comUsbSettings, that.comUsbSettings) && Objects.equals(bluetoothSettings, that.bluetoothSettings) && Objects.equals(ethernetSettings, that.ethernetSettings);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(ecrSettings, comUsbSettings, bluetoothSettings, ethernetSettings);
    }

    @Override
    public String toString()
    {
        return "CashboxSettings{" + "ecrSettings=" + ecrSettings + ", comUsbSettings=" + comUsbSettings + ", bluetoothSettings=" + bluetoothSettings + ", ethernetSettings=" + ethernetSettings + '}';
    }

    /**
     * Each setter replaces a whole section, accepts null, and stores the reference passed in, so
     * later edits to that object show through this instance.
     */
    public void setEcrSettings(ECRSettings ecrSettings)
    {
        this.ecrSettings = ecrSettings;
    }

    public void setComUsbSettings(ComUsbSettings comUsbSettings)
    {
        this.comUsbSettings = comUsbSettings;
    }

    public void setBluetoothSettings(BluetoothSettings bluetoothSettings)
    {
        this.bluetoothSettings = bluetoothSettings;
    }

    public void setEthernetSettings(EthernetSettings ethernetSettings)
    {
        this.ethernetSettings = ethernetSettings;
    }
}
