/*
 * Reads the binary settings file MAIN.TLV from conffiles and parses it as BER-TLV with the
 * payneteasy parser. Four constructed groups (ECR, COM/USB, Bluetooth, Ethernet) plus a separate
 * print-cheque tag become one CashboxSettings object, which is saved through
 * CashboxSettingsPreferences. Each group is read by its own helper, which looks up child tags and
 * copies only those present, mapping integer flags to booleans where zero means false. A second
 * entry point reads CURR.TLV and returns the first currency whose code contains a requested code.
 * The nested enums hold the tag bytes used for every lookup, with reverse lookups from raw bytes.
 */
package com.sdk.common;

import android.content.Context;
import android.util.Log;

import com.torrovik.asap.utils.HexUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.sdk.common.entities.Currency;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLVParser {

    /**
     * Location of the settings file; only MAIN.TLV is read from here, while CURR.TLV goes through
     * FilesUtils.readBytesFromFile.
     */
    private static final String DIR_NAME = "conffiles";
    private static final String FILE_NAME = "MAIN.TLV";

    private static final String TAG = TLVParser.class.getCanonicalName();

    /**
     * Reads, parses and stores the settings in one pass; nothing is saved when the file is absent
     * or unreadable, and any parsing or mapping exception is logged rather than thrown.
     */
    public static void saveMainTlvToPreferences(Context context) {
        byte[] file = null;
        File MAIN_TLV = FilesUtils.getFile(context, DIR_NAME, FILE_NAME);
        if (MAIN_TLV != null) {
            try {
                InputStream fis = new FileInputStream(MAIN_TLV);
                // The buffer size comes from available(), and the bytes come from a single read
                // call.
                file = new byte[fis.available()];
                fis.read(file);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A missing file, or a read error before the buffer was allocated, ends here with
        // preferences untouched.
        if (file == null) {
            return;
        }
        try {
            BerTlvParser parser = new BerTlvParser();
            BerTlvs tlvs = parser.parse(file, 0, file.length);

            // Each group is looked up once from the parsed list; a group that is not found stays
            // null and its setter is skipped, leaving that part of CashboxSettings unset.
            BerTlv ecrSettingsTlvs = tlvs.find(new BerTag(ECRTags.ECR_SETTINGS.getValue()));
            BerTlv comUsbTlvs = tlvs.find(new BerTag(ComUsbTags.COM_USB_SETTINGS.getValue()));
            BerTlv bluetoothTlvs = tlvs.find(new BerTag(BluetoothTags.BLUETOOTH_SETTINGS.getValue()));
            BerTlv ethernetTlvs = tlvs.find(new BerTag(EthernetTags.ETHERNET_SETTINGS.getValue()));
            // The print-cheque tag is looked up from the parsed list rather than from the ECR
            // group, and is used only when the ECR group exists too.
            BerTlv printChequeTlvs = tlvs.find(new BerTag(ECRTags.PRINT_CHEQUE_ON_TERMINAL.getValue()));
            CashboxSettings cashboxSettings = new CashboxSettings();
            if (ecrSettingsTlvs != null) {
                cashboxSettings.setEcrSettings(getEcrSettings(ecrSettingsTlvs, printChequeTlvs));
            }
            if (comUsbTlvs != null) {
                cashboxSettings.setComUsbSettings(getComUsbSettings(comUsbTlvs));
            }
            if (bluetoothTlvs != null) {
                cashboxSettings.setBluetoothSettings(getBluetoothSettings(bluetoothTlvs));
            }
            if (ethernetTlvs != null) {
                cashboxSettings.setEthernetSettings(getEthernetSettings(ethernetTlvs));
            }
            // Saved even when no group was found, in which case the stored settings carry none of
            // the four parts.
            CashboxSettingsPreferences.saveCashboxSettings(cashboxSettings, context);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Returns an empty Currency rather than null when the file yields nothing or no entry matches,
     * so callers must check its fields.
     */
    public static Currency getCurrencyFromTLV(Context context, String currencyCode) {
        BerTlvs tlvs = getCurrencyTlv(context);
        if (tlvs == null) {
            return new Currency();
        }
        ArrayList<Currency> currencies = new ArrayList<>();
        List<BerTlv> list = tlvs.getList();
        for (int index = 0; index < list.size(); index++) {
            BerTlv berTlv = list.get(index);
            // Only constructed entries become currencies; primitive top-level entries are skipped.
            if (berTlv.isConstructed()) {
                Currency currency = new Currency();
                for (int i = 0; i < berTlv.getValues().size(); i++) {
                    BerTlv tlv1 = berTlv.getValues().get(i);

                    // The tag is compared as hex text, so the case labels are the tag bytes
                    // written as hex.
                    String tag = HexUtils.bytesToHexString(tlv1.getTag().bytes);
                    switch (tag) {
                        case "5F2A": {
                            // The code stays as the hex text of the value bytes: bytes 0x06 0x43
                            // give "0643".
                            currency.setCode(tlv1.getHexValue());
                            break;
                        }
                        case "DF05": {
                            // The title bytes are decoded with the CP866 character set.
                            currency.setTitle(tlv1.getTextValue(Charset.forName("CP866")));
                            break;
                        }
                        case "5F36": {
                            // The hex text is parsed as a decimal number, so a byte 0x02 gives
                            // "02" and exponent 2; a value whose hex contains a letter throws
                            // NumberFormatException, which this method does not catch.
                            currency.setExponent(Integer.parseInt(tlv1.getHexValue()));
                            break;
                        }
                    }
                }
                // A constructed entry with none of the three tags is still added, with its fields
                // unset.
                currencies.add(currency);
            }
        }

        // Matching uses contains, so a request of "643" matches the code "0643"; the first match
        // in file order wins, and entries without a code are skipped.
        for (Currency currency: currencies) {
            if (currency.getCode() != null) {
                if (currency.getCode().contains(currencyCode)) {
                    return currency;
                }
            }
        }
        return new Currency();
    }

    private static BerTlvs getCurrencyTlv(Context context) {
        // Reads the whole currency file; parsing returns every top-level entry.
        byte[] currencyBytes = FilesUtils.readBytesFromFile(context, "CURR.TLV");
        BerTlvParser parser = new BerTlvParser();
        BerTlvs tlvs = parser.parse(currencyBytes);
        return tlvs;
    }

    /**
     * Each child tag is optional; only the tags found are written into the returned object.
     */
    private static CashboxSettings.EthernetSettings getEthernetSettings(BerTlv ethernetTlvs) {
        CashboxSettings.EthernetSettings result = new CashboxSettings.EthernetSettings();

        BerTlv whoIsInitiatorTlv = ethernetTlvs.find(new BerTag(EthernetTags.WHO_IS_INITIATOR_OF_CONNECTION.getValue()));
        BerTlv equalsNetworkInterfaceTlv = ethernetTlvs.find(new BerTag(EthernetTags.EQUALS_NETWORK_INTERFACE.getValue()));
        BerTlv useDHCPTlv = ethernetTlvs.find(new BerTag(EthernetTags.USE_DHCP.getValue()));
        BerTlv terminalIpTlv = ethernetTlvs.find(new BerTag(EthernetTags.TERMINAL_IP.getValue()));
        BerTlv subnetMaskTlv = ethernetTlvs.find(new BerTag(EthernetTags.SUBNET_MASK.getValue()));
        BerTlv defaultGatewayTlv = ethernetTlvs.find(new BerTag(EthernetTags.DEFAULT_GATEWAY.getValue()));
        BerTlv mainDNS = ethernetTlvs.find(new BerTag(EthernetTags.MAIN_DNS.getValue()));
        BerTlv secondDNS = ethernetTlvs.find(new BerTag(EthernetTags.SECOND_DNS.getValue()));
        BerTlv cashierIpTlv = ethernetTlvs.find(new BerTag(EthernetTags.IP_ADDRESS_OF_CASH_REGISTER.getValue()));
        BerTlv tcpipPortTlv = ethernetTlvs.find(new BerTag(EthernetTags.TCP_IP_PORT.getValue()));
        BerTlv timeoutTlv = ethernetTlvs.find(new BerTag(EthernetTags.TIMEOUT.getValue()));

        if (whoIsInitiatorTlv != null) {
            int whoIsInitiatorValue = whoIsInitiatorTlv.getIntValue();
            // Any nonzero value means true, so 1 and 2 both set the flag.
            result.setConnectingInitiatorIsCashier(whoIsInitiatorValue != 0);
        }
        if (equalsNetworkInterfaceTlv != null) {
            int equalsNetworkValue = equalsNetworkInterfaceTlv.getIntValue();
            result.setEqualsNetworkInterface(equalsNetworkValue != 0);
        }
        if (useDHCPTlv != null) {
            int useDHCPValue = useDHCPTlv.getIntValue();
            result.setUseDHCP(useDHCPValue != 0);
        }
        if (terminalIpTlv != null) {
            // The address fields are kept as text decoded from the value bytes, with no format
            // check.
            String terminalIpValue = terminalIpTlv.getTextValue();
            result.setTerminalIp(terminalIpValue);
        }
        if (subnetMaskTlv != null) {
            String subnetMaskValue = subnetMaskTlv.getTextValue();
            result.setSubnetMask(subnetMaskValue);
        }
        if (defaultGatewayTlv != null) {
            String defaultGatewayValue = defaultGatewayTlv.getTextValue();
            result.setDefaultGateway(defaultGatewayValue);
        }
        if (mainDNS != null) {
            String mainDNSValue = mainDNS.getTextValue();
            result.setMainDNS(mainDNSValue);
        }
        if (secondDNS != null) {
            String secondDNSValue = secondDNS.getTextValue();
            result.setSecondDNS(secondDNSValue);
        }
        if (cashierIpTlv != null) {
            String cashierIpValue = cashierIpTlv.getTextValue();
            result.setCashierIp(cashierIpValue);
        }
        if (tcpipPortTlv != null) {
            // Port and timeout are kept as the hex text of their bytes, not as numbers: port bytes
            // 0x1F 0x90 become their hex text rather than the decimal number 8080.
            String tcpipPortValue = tcpipPortTlv.getHexValue();
            result.setTcpIpPort(tcpipPortValue);
        }
        if (timeoutTlv != null) {
            String timeoutValue = timeoutTlv.getHexValue();
            result.setTimeout(timeoutValue);
        }

        return result;
    }

    /**
     * The name and PIN code are copied as text; the two flags map nonzero to true.
     */
    private static CashboxSettings.BluetoothSettings getBluetoothSettings(BerTlv bluetoothTlv) {
        CashboxSettings.BluetoothSettings result = new CashboxSettings.BluetoothSettings();

        BerTlv deviceNameTlv = bluetoothTlv.find(new BerTag(BluetoothTags.DEVICE_NAME.getValue()));
        BerTlv requirePinCodeTlv = bluetoothTlv.find(new BerTag(BluetoothTags.REQUIRE_PIN_COD.getValue()));
        BerTlv pinCodeTlv = bluetoothTlv.find(new BerTag(BluetoothTags.PIN_CODE.getValue()));
        BerTlv deviceVisibilityIndicatorTlv = bluetoothTlv.find(new BerTag(BluetoothTags.DEVICE_VISIBILITY_INDICATOR.getValue()));

        if (deviceNameTlv != null) {
            String deviceName = deviceNameTlv.getTextValue();
            result.setDeviceName(deviceName);
        }
        if (requirePinCodeTlv != null) {
            int requirePinCode = requirePinCodeTlv.getIntValue();
            result.setRequirePinCode(requirePinCode != 0);
        }
        if (pinCodeTlv != null) {
            String pinCode = pinCodeTlv.getTextValue();
            result.setPinCode(pinCode);
        }
        if (deviceVisibilityIndicatorTlv != null) {
            int deviceVisibilityIndicator = deviceVisibilityIndicatorTlv.getIntValue();
            result.setDeviceVisibilityIndicator(deviceVisibilityIndicator != 0);
        }

        return result;
    }

    /**
     * Port number and data bits are stored as integers, the baud rate as hex text, and parity and
     * stop bits through their enums' fromIntValue.
     */
    private static CashboxSettings.ComUsbSettings getComUsbSettings(BerTlv comUsbTlvs) {
        CashboxSettings.ComUsbSettings result = new CashboxSettings.ComUsbSettings();

        BerTlv portNumberOnTerminalTlv = comUsbTlvs.find(new BerTag(ComUsbTags.PORT_NUMBER_ON_TERMINAL.getValue()));
        BerTlv baudrateTlv = comUsbTlvs.find(new BerTag(ComUsbTags.BAUDRATE.getValue()));
        BerTlv numberOfBitsTlv = comUsbTlvs.find(new BerTag(ComUsbTags.NUMBER_OF_BITS.getValue()));
        BerTlv parityTlv = comUsbTlvs.find(new BerTag(ComUsbTags.PARTY.getValue()));
        BerTlv stopBitsTlv = comUsbTlvs.find(new BerTag(ComUsbTags.STOP_BITS.getValue()));

        if (portNumberOnTerminalTlv != null) {
            int portNumberOnTerminalValue = portNumberOnTerminalTlv.getIntValue();
            result.setPortNumber(portNumberOnTerminalValue);
        }
        if (baudrateTlv != null) {
            // Kept as hex text like the Ethernet port, so the caller must convert it.
            String baudrateValue = baudrateTlv.getHexValue();
            result.setBaudrate(baudrateValue);
        }
        if (numberOfBitsTlv != null) {
            int numberOfBitsValue = numberOfBitsTlv.getIntValue();
            result.setNumberOfBits(numberOfBitsValue);
        }
        if (parityTlv != null) {
            int parityValue = parityTlv.getIntValue();
            // Converts the raw integer into a Parity constant with the enum's fromIntValue.
            result.setParity(CashboxSettings.ComUsbSettings.Parity.fromIntValue(parityValue));
        }
        if (stopBitsTlv != null) {
            int stopBitsValue = stopBitsTlv.getIntValue();
            result.setStopBits(CashboxSettings.ComUsbSettings.StopBits.fromIntValue(stopBitsValue));
        }

        return result;
    }

    /**
     * printChequeTlv is passed in separately because it is looked up outside the ECR group; when
     * it is null the print flag is left unset.
     */
    private static CashboxSettings.ECRSettings getEcrSettings(BerTlv ecrTlvs, BerTlv printChequeTlv) {
        CashboxSettings.ECRSettings result = new CashboxSettings.ECRSettings();
        BerTlv allowedToStartTransactionTlv = ecrTlvs.find(new BerTag(ECRTags.ALLOWED_TO_START_TRANSACTION.getValue()));
        BerTlv methodOfConnectingTlv = ecrTlvs.find(new BerTag(ECRTags.METHOD_OF_CONNECTING.getValue()));
        BerTlv cashRegisterProtocolTlv = ecrTlvs.find(new BerTag(ECRTags.CASH_REGISTER_PROTOCOL.getValue()));
        BerTlv communicationTypeTlv = ecrTlvs.find(new BerTag(ECRTags.COMMUNICATION_TYPE.getValue()));

        if (allowedToStartTransactionTlv != null) {
            int allowedToStartTransactionValue = allowedToStartTransactionTlv.getIntValue();
            result.setAllowedToStartTransaction(allowedToStartTransactionValue != 0);
        }
        if (methodOfConnectingTlv != null) {
            int methodOfConnectingValue = methodOfConnectingTlv.getIntValue();
            result.setConnectingWithHostViaCashier(methodOfConnectingValue != 0);
        }
        if (cashRegisterProtocolTlv != null) {
            int cashRegisterProtocolValue = cashRegisterProtocolTlv.getIntValue();
            // Protocol and communication type are mapped from raw integers through their enums'
            // fromIntValue.
            result.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.fromIntValue(cashRegisterProtocolValue));
        }
        if (communicationTypeTlv != null) {
            int communicationTypeValue = communicationTypeTlv.getIntValue();
            result.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.fromIntValue(communicationTypeValue));
        }
        if (printChequeTlv != null) {
            int printChequeValue = printChequeTlv.getIntValue();
            result.setPrintChequeOnTerminal(printChequeValue != 0);
        }

        return result;
    }

    /**
     * Each constant carries its BER tag bytes. The ECR_SETTINGS constant is the constructed group
     * tag, and the others are looked up inside it, except PRINT_CHEQUE_ON_TERMINAL, which
     * saveMainTlvToPreferences searches for in the parsed list.
     */
    public enum ECRTags {
        // FF20 - ECR settings
        ECR_SETTINGS(new byte[]{(byte)0xFF, (byte)0x20}),

        // 9F20 - Allowed to start transaction
        ALLOWED_TO_START_TRANSACTION(new byte[]{(byte)0x9F, (byte)0x20}),

        // 9F21 - Method of connecting
        METHOD_OF_CONNECTING(new byte[]{(byte)0x9F, (byte)0x21}),

        // 9F22 - Cash register protocol
        CASH_REGISTER_PROTOCOL(new byte[]{(byte)0x9F, (byte)0x22}),

        // 9F23 - Communication Type
        COMMUNICATION_TYPE(new byte[]{(byte)0x9F, (byte)0x23}),

        // DF8030 - Print cheque on terminal
        PRINT_CHEQUE_ON_TERMINAL(new byte[]{(byte)0xDF, (byte)0x80, (byte)0x30});

        private final byte[] value;

        ECRTags(byte[] values) {
            this.value = values;
        }

        /**
         * Returns the stored array itself, not a copy, so writing into it changes the tag for
         * every later lookup.
         */
        public byte[] getValue() {
            return this.value;
        }

        /**
         * Compares array contents with Arrays.equals, so a newly built array matches; returns null
         * when no constant has those bytes.
         */
        public static ECRTags fromByteValue(final byte[] value) {
            for (ECRTags e : values()) {
                if (Arrays.equals(e.value, value)) return e;
            }
            return null;
        }
    }

    /**
     * Group FF21 and the five child tags read by getComUsbSettings.
     */
    public enum ComUsbTags {
        // FF21 - COM/USB settings
        COM_USB_SETTINGS(new byte[]{(byte)0xFF, (byte)0x21}),

        // 9F24 - Port number on terminal
        PORT_NUMBER_ON_TERMINAL(new byte[]{(byte)0x9F, (byte)0x24}),

        // 9F25 - Baudrate
        BAUDRATE(new byte[]{(byte)0x9F, (byte)0x25}),

        // 9F26 - Number of bits
        NUMBER_OF_BITS(new byte[]{(byte)0x9F, (byte)0x26}),

        // 9F27 - Party
        PARTY(new byte[]{(byte)0x9F, (byte)0x27}),

        // 9F28 - Stop bits
        STOP_BITS(new byte[]{(byte)0x9F, (byte)0x28});

        private final byte[] value;

        ComUsbTags(byte[] values) {
            this.value = values;
        }

        public byte[] getValue() {
            return this.value;
        }

        /**
         * Same content lookup as ECRTags.fromByteValue, returning null when nothing matches.
         */
        public static ComUsbTags fromByteValue(final byte[] value) {
            for (ComUsbTags e : values()) {
                if (Arrays.equals(e.value, value)) return e;
            }
            return null;
        }
    }

    /**
     * Group FF22 and the four child tags read by getBluetoothSettings.
     */
    public enum BluetoothTags {
        // FF22 - Bluetooth settings
        BLUETOOTH_SETTINGS(new byte[]{(byte)0xFF, (byte)0x22}),

        // 9F2A - Device name
        DEVICE_NAME(new byte[]{(byte)0x9F, (byte)0x2A}),

        // 9F2B - Require pin-cod
        REQUIRE_PIN_COD(new byte[]{(byte)0x9F, (byte)0x2B}),

        // 9F2C - Pin-cod
        PIN_CODE(new byte[]{(byte)0x9F, (byte)0x2C}),

        // 9F2D - Device visibility indicator
        DEVICE_VISIBILITY_INDICATOR(new byte[]{(byte)0x9F, (byte)0x2D});

        private final byte[] value;

        BluetoothTags(byte[] values) {
            this.value = values;
        }

        public byte[] getValue() {
            return this.value;
        }

        /**
         * Content lookup by bytes; null when nothing matches.
         */
        public static BluetoothTags fromByteValue(final byte[] value) {
            for (BluetoothTags e : values()) {
                if (Arrays.equals(e.value, value)) return e;
            }
            return null;
        }
    }

    /**
     * Group FF23 and the eleven child tags read by getEthernetSettings.
     */
    public enum EthernetTags {
        // FF23 - Ethernet settings
        ETHERNET_SETTINGS(new byte[]{(byte)0xFF, (byte)0x23}),

        // 9F30 - Who is initiator of connection
        WHO_IS_INITIATOR_OF_CONNECTION(new byte[]{(byte)0x9F, (byte)0x30}),

        // 9F31 - Equals network interface
        EQUALS_NETWORK_INTERFACE(new byte[]{(byte)0x9F, (byte)0x31}),

        // 9F32 - Use DHCP
        USE_DHCP(new byte[]{(byte)0x9F, (byte)0x32}),

        // 9F33 - Terminal IP
        TERMINAL_IP(new byte[]{(byte)0x9F, (byte)0x33}),

        // 9F34 - Subnet mask
        SUBNET_MASK(new byte[]{(byte)0x9F, (byte)0x34}),

        // 9F35 - Default gateway
        DEFAULT_GATEWAY(new byte[]{(byte)0x9F, (byte)0x35}),

        // 9F36 - Main DNS
        MAIN_DNS(new byte[]{(byte)0x9F, (byte)0x36}),

        // 9F37 - Second DNS
        SECOND_DNS(new byte[]{(byte)0x9F, (byte)0x37}),

        // 9F38 - IP address of cash register
        IP_ADDRESS_OF_CASH_REGISTER(new byte[]{(byte)0x9F, (byte)0x38}),

        // 9F39 - TCP/IP Port
        TCP_IP_PORT(new byte[]{(byte)0x9F, (byte)0x39}),

        // 9F3A - Timeout
        TIMEOUT(new byte[]{(byte)0x9F, (byte)0x3A});

        private final byte[] value;

        EthernetTags(byte[] values) {
            this.value = values;
        }

        public byte[] getValue() {
            return this.value;
        }

        /**
         * Content lookup by bytes; null when nothing matches.
         */
        public static EthernetTags fromByteValue(final byte[] value) {
            for (EthernetTags e : values()) {
                if (Arrays.equals(e.value, value)) return e;
            }
            return null;
        }
    }
}
