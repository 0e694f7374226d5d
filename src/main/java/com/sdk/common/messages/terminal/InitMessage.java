/*
 * Builds the terminal's start-up message: a Gson object whose @Expose fields are serialized under
 * their @SerializedName keys. It carries a configuration hash, key check values, model, software
 * version, date and time, stored flows, a saved endpoint, stop lists, battery state, and Wi-Fi,
 * SIM and location details. The static factory createInitMessage drives the whole path and fills
 * each field from singletons and private helpers. createTInfo passes one shared TInfo to WiFiInfo
 * and then TelephoneInfo, and each writes into it only when its isActive check passes. A failure
 * reading key check values records an error code instead of aborting, and copy() makes a shallow
 * copy.
 */
package com.sdk.common.messages.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.LocationInfo;
import com.sdk.common.SoftwareDownloader;
import com.sdk.common.messages.aria.commands.UpdateSWCommand;
import com.sdk.common.messages.aria.details.UpdateStopListsCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.aria.entities.InitExecFlow;
import com.sdk.common.messages.aria.entities.StopList;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.DateTime;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.FileChecker;
import com.sdk.common.utils.database.preferences.endpoint.EndpointDatabase;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InitMessage extends Message {

    /**
     * The wrapper class which contains telephony, WiFi and GPS information of the terminal.
     */
    private static class TInfo {

        /**
         * Every TInfo field stays null unless a writer or createTInfo sets it, so data from an
         * inactive source, or one skipped on the running API level, is left null.
         */
        @Expose
        @SerializedName("IMEI1")
        String imei1;

        @Expose
        @SerializedName("IMEI2")
        String imei2;

        @Expose
        @SerializedName("IMSI")
        String imsi;

        @Expose
        @SerializedName("ICCID")
        String iccid;

        @Expose
        @SerializedName("GPRS_APN")
        String gprsApn;

        @Expose
        @SerializedName("WIFI_SSID")
        String wifiSsid;

        @Expose
        @SerializedName("WIFI_DHCP")
        String wifiDhcp;

        @Expose
        @SerializedName("WIFI_IP")
        String wifiIp;

        @Expose
        @SerializedName("WIFI_MASK")
        String wifiMask;

        @Expose
        @SerializedName("WIFI_GW")
        String wifiGw;

        @Expose
        @SerializedName("GPS_LAT")
        String gpsLat;

        @Expose
        @SerializedName("GPS_LON")
        String gpsLon;

        public void setGprsApn(final String gprsApn) {
            this.gprsApn = gprsApn;
        }

        public void setGpsLat(final String gpsLat) {
            this.gpsLat = gpsLat;
        }

        public void setGpsLon(final String gpsLon) {
            this.gpsLon = gpsLon;
        }

        public void setIccid(final String iccid) {
            this.iccid = iccid;
        }

        public void setImei1(final String imei1) {
            this.imei1 = imei1;
        }

        public void setImei2(final String imei2) {
            this.imei2 = imei2;
        }

        public void setImsi(final String imsi) {
            this.imsi = imsi;
        }

        public void setWifiDhcp(final String wifiDhcp) {
            this.wifiDhcp = wifiDhcp;
        }

        public void setWifiGw(final String wifiGw) {
            this.wifiGw = wifiGw;
        }

        public void setWifiIp(final String wifiIp) {
            this.wifiIp = wifiIp;
        }

        public void setWifiMask(final String wifiMask) {
            this.wifiMask = wifiMask;
        }

        public void setWifiSsid(final String wifiSsid) {
            this.wifiSsid = wifiSsid;
        }

        public String getImei1() {
            return imei1;
        }

        public String getImei2() { return imei2; }

        public String getImsi() { return imsi; }

        public String getIccid() {
            return iccid;
        }

        public String getGprsApn() {
            return gprsApn;
        }

        public String getWifiSsid() { return wifiSsid; }

        public String getWifiDhcp() { return wifiDhcp; }

        public String getWifiIp() { return wifiIp; }

        public String getWifiMask() { return wifiMask; }

        public String getWifiGw() { return wifiGw; }

        public String getGpsLat() {
            return gpsLat;
        }

        public String getGpsLon() {
            return gpsLon;
        }
    }

    /**
     * Base for the sources that fill TInfo: isActive decides whether the source can be read, and
     * writeToInit copies values into the shared TInfo; the ConnectivityManager is resolved once in
     * the constructor.
     */
    private static abstract class TerminalInfo {

        private Context context;
        private ConnectivityManager connectivityManager;

        public abstract boolean isActive();
        public abstract void writeToInit(@NonNull final TInfo params);

        TerminalInfo(@NonNull final Context applicationContext) {
            this.context = applicationContext;
            connectivityManager = (ConnectivityManager) getService(Context.CONNECTIVITY_SERVICE);
        }

        /**
         * Resolves the service through the application context, whichever Context was passed in;
         * it needs the context field, so it only works once this constructor has stored it.
         */
        protected final Object getService(String service) {
            return context.getApplicationContext().getSystemService(service);
        }

        protected ConnectivityManager getConnectivityManager() {
            return connectivityManager;
        }

        protected Context getContext() {
            return context;
        }
    }

    private static class WiFiInfo extends TerminalInfo {
        /**
         * Field initializers run after the TerminalInfo constructor has stored the context, which
         * is what lets getService work here.
         */
        private WifiManager wifiManager = (WifiManager)
                getService(Context.WIFI_SERVICE);

        WiFiInfo(@NonNull final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public boolean isActive() {
            // Stays false below API 21, so Wi-Fi is never reported there; from API 23 it checks
            // whether the active network has a Wi-Fi transport, and on API 21–22 it uses the
            // per-type NetworkInfo.
            boolean isWiFiConnected = false;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(getConnectivityManager().getActiveNetwork() != null) {
                    isWiFiConnected = getConnectivityManager().getNetworkCapabilities(getConnectivityManager().getActiveNetwork()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isWiFiConnected = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }

            // Both conditions are needed: the radio must be enabled and the current connection
            // must be Wi-Fi, for example enabled but on mobile data gives false.
            boolean isActive = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && isWiFiConnected;
            return isActive;
        }

        @Override
        public void writeToInit(final TInfo params) {
            // Skips everything when Wi-Fi is not connected, leaving all five Wi-Fi fields null
            // rather than filled with empty values.
            if(!isActive()) {
                return;
            }
            params.setWifiSsid(wifiManager.getConnectionInfo().getSSID());
            // The DHCP flag is "1" when either DNS server in DhcpInfo is non-zero and "0"
            // otherwise; for example dns1 = 0 and dns2 = 0 keeps "0".
            params.setWifiDhcp("0");
            if(wifiManager.getDhcpInfo().dns1 != 0 || wifiManager.getDhcpInfo().dns2 != 0) {
                params.setWifiDhcp("1");
            }
            // Formatter.formatIpAddress turns the integer addresses into dotted strings; the IP
            // address, netmask and gateway all go through it the same way.
            params.setWifiIp(Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()));
            params.setWifiMask(Formatter.formatIpAddress(wifiManager.getDhcpInfo().netmask));
            params.setWifiGw(Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway));
        }
    }

    private static class TelephoneInfo extends TerminalInfo {
        /**
         * Like wifiManager, these are resolved in field initializers after the base constructor
         * has set the context.
         */
        TelephonyManager telephonyManager = (TelephonyManager)
                getService(Context.TELEPHONY_SERVICE);

        SubscriptionManager subscriptionManager = (SubscriptionManager)
                getService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        TelephoneInfo(@NonNull final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public boolean isActive() {
            // Being active here only means READ_PHONE_STATE is granted; without it, writeToInit
            // leaves every SIM field null.
            return ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }

        @SuppressLint({"MissingPermission", "HardwareIds"})
        @Override
        public void writeToInit(final TInfo params) {
            boolean haveTwoSims = false;

            if(!isActive()) {
                return;
            }
            // Decides from the maximum number of active subscriptions the device supports, not
            // from how many SIMs are inserted; IMEI2 is only written when that maximum is above
            // one.
            if (subscriptionManager.getActiveSubscriptionInfoCountMax() > 1) {
                haveTwoSims = true;
            }

            String iccid = null;

            // From Android 10 the identifiers are written as empty strings instead of being read,
            // and ICCID starts as "" so the subscription fallback below runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                params.setImsi("");
                params.setImei1("");
                if(haveTwoSims) {
                    params.setImei2("");
                }
                iccid = "";
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26–28 the IMEI is read per slot with getImei(0) and getImei(1); on API
                // 21–25 getDeviceId(slot) is used instead, and below API 21 nothing is set and
                // ICCID stays null.
                iccid = telephonyManager.getSimSerialNumber();
                params.setImsi(telephonyManager.getSubscriberId());

                params.setImei1(telephonyManager.getImei(0));
                if(haveTwoSims) {
                    params.setImei2(telephonyManager.getImei(1));
                }

            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                iccid = telephonyManager.getSimSerialNumber();
                params.setImsi(telephonyManager.getSubscriberId());

                params.setImei1(telephonyManager.getDeviceId(0));
                if(haveTwoSims) {
                    params.setImei2(telephonyManager.getDeviceId(1));
                }
            }

            // Falls back to the ICCID of the first active subscription; if the list is null or
            // empty, the earlier value ("" on Android 10+, otherwise null) is stored unchanged.
            if(iccid == null || iccid.isEmpty()) {
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if(subscriptionInfoList != null && subscriptionInfoList.size() > 0) {
                    SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(0);
                    if(subscriptionInfo != null) {
                        iccid = subscriptionInfo.getIccId();
                    }
                }
            }

            params.setIccid(iccid);
        }
    }

    @Expose
    @SerializedName("CONF_HASH")
    private String confHash;

    /**
     * The four KCV fields are read in createInitMessage in the order KLK, MMAC, MPIN, SMAC; if one
     * read throws, it and the ones after it stay null.
     */
    @Expose
    @SerializedName("KCV_KLK")
    private String kcvKLK;

    @Expose
    @SerializedName("KCV_MMAC")
    private String kcvMMAC;

    @Expose
    @SerializedName("KCV_MPIN")
    private String kcvMPIN;

    @Expose
    @SerializedName("KCV_SMAC")
    private String kcvSMAC;

    @Expose
    @SerializedName("MODEL_T")
    private String terminalModel;

    /**
     * "0" when the printer reports missing paper, "1" otherwise.
     */
    @Expose
    @SerializedName("PAPER_STATE")
    private String paperState;

    @Expose
    @SerializedName("VERSION_T")
    private String softwareVersion;

    /**
     * TIME and DATE come from the same timestamp in createInitMessage.
     */
    @Expose
    @SerializedName("TIME")
    private String time;

    @Expose
    @SerializedName("DATE")
    private String date;

    @Expose
    @SerializedName("TID")
    private String TID;

    @Expose
    @SerializedName("FLOWS")
    private List<InitExecFlow> flows;

    @Expose
    @SerializedName("PROTOCOL")
    private String protocol;

    @Expose
    @SerializedName("T_INFO")
    private TInfo tInfo;

    /**
     * Null unless the endpoint store is flagged as needing to send.
     */
    @Expose
    @SerializedName("ENDPOINT")
    private Endpoint endpoint;

    /**
     * Null when the stop-list table has no rows.
     */
    @Expose
    @SerializedName("STOPLISTS")
    private UpdateStopListsCommandDetails stopListsDetails;

    public void setBatteryInfo(BatteryInfo batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    /**
     * Null only on pre-API 23 devices where no sticky battery broadcast is available.
     */
    @Expose
    @SerializedName("BATTERY")
    private BatteryInfo batteryInfo;

    public void setConfHash(final String confHash) {
        this.confHash = confHash;
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public void setEndpoint(final Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setFlows(final List<InitExecFlow> flows) {
        this.flows = flows;
    }

    public void setKcvKLK(final String kcvKLK) {
        this.kcvKLK = kcvKLK;
    }

    public void setKcvMMAC(final String kcvMMAC) {
        this.kcvMMAC = kcvMMAC;
    }

    public void setKcvMPIN(final String kcvMPIN) {
        this.kcvMPIN = kcvMPIN;
    }

    public void setKcvSMAC(final String kcvSMAC) {
        this.kcvSMAC = kcvSMAC;
    }

    public void setPaperState(final String paperState) {
        this.paperState = paperState;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public void setSoftwareVersion(final String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setStopListsDetails(final UpdateStopListsCommandDetails stopListsDetails) {
        this.stopListsDetails = stopListsDetails;
    }

    public void setTID(final String TID) {
        this.TID = TID;
    }

    public void setTInfo(final TInfo tInfo) {
        this.tInfo = tInfo;
    }

    public void setTerminalModel(final String terminalModel) {
        this.terminalModel = terminalModel;
    }

    public void setTime(final String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Reads everything through the getters; TInfo, Endpoint and BatteryInfo define no
        // toString, so they print in Object's class-name-and-hash form.
        return "InitMessage(TID=" + this.getTID() + ", confHash=" + this.getConfHash() + ", kcvKLK=" + this.getKcvKLK() + ", kcvMMAC=" + this.getKcvMMAC() + ", kcvMPIN=" + this.getKcvMPIN() + ", kcvSMAC=" + this.getKcvSMAC() + ", terminalModel=" + this.getTerminalModel() + ", paperState=" + this.getPaperState() + ", softwareVersion=" + this.getSoftwareVersion() + ", time=" + this.getTime() + ", date=" + this.getDate() + ", protocol=" + this.getProtocol() + ", flows=" + this.getFlows() + ", tInfo=" + this.getTInfo() + ", endpoint=" + this.getEndpoint() + ", stopListsDetails=" + this.getStopListsDetails() + ", batteryInfo=" + this.getBatteryInfo() + ")";
    }

    /**
     * Saved flow position sent back to the server: a flow ID, a step ID and the variables that
     * were set.
     */
    public static class Endpoint {

        @Expose
        @SerializedName("FLOW_ID")
        private String flowId;

        @Expose
        @SerializedName("STEP_ID")
        private String stepId;

        @Expose
        @SerializedName("VARIABLES")
        private List<CommandAction.SetVar> variables;

        public void setFlowId(final String flowId) {
            this.flowId = flowId;
        }

        public void setStepId(final String stepId) {
            this.stepId = stepId;
        }

        public void setVariables(final List<CommandAction.SetVar> variables) {
            this.variables = variables;
        }

        public String getFlowId() {
            return flowId;
        }

        public String getStepId() {
            return stepId;
        }

        public List<CommandAction.SetVar> getVariables() {
            return variables;
        }

        public Endpoint() {
        }

        public Endpoint(String flowId, String stepId, List<CommandAction.SetVar> variables) {
            this.flowId = flowId;
            this.stepId = stepId;
            this.variables = variables;
        }

        /**
         * Copies references only, so both Endpoints share the same variables list, and a change
         * made through either one shows in both.
         */
        public Endpoint(Endpoint endpoint) {
            this.flowId = endpoint.flowId;
            this.stepId = endpoint.stepId;
            this.variables = endpoint.variables;
        }
    }

    public String getTID() {
        return this.TID;
    }

    public String getConfHash() {
        return this.confHash;
    }

    public String getKcvKLK() {
        return this.kcvKLK;
    }

    public String getKcvMMAC() {
        return this.kcvMMAC;
    }

    public String getKcvMPIN() {
        return this.kcvMPIN;
    }

    public String getKcvSMAC() {
        return this.kcvSMAC;
    }

    public String getTerminalModel() {
        return this.terminalModel;
    }

    public String getPaperState() {
        return this.paperState;
    }

    public String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public String getTime() {
        return this.time;
    }

    public String getDate() {
        return this.date;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public List<InitExecFlow> getFlows() {
        return this.flows;
    }

    public TInfo getTInfo() {
        return this.tInfo;
    }

    public Endpoint getEndpoint() {
        return this.endpoint;
    }

    public UpdateStopListsCommandDetails getStopListsDetails() {
        return this.stopListsDetails;
    }

    public InitMessage() {
    }

    /**
     * Battery level as a percentage string plus a charging flag, "1" when charging and "0"
     * otherwise.
     */
    static class BatteryInfo {
        @SerializedName("LEVEL")
        @Expose
        String level;

        @SerializedName("ON_CHARGE")
        @Expose
        String onCharge;

        public BatteryInfo(String level, String onCharge) {
            this.level = level;
            this.onCharge = onCharge;
        }

        public String getLevel() {
            return level;
        }

        public String getOnCharge() {
            return onCharge;
        }
    }

    /**
     * The base copy runs first; a null source then leaves every field here null, and otherwise
     * lists and nested objects are shared with the source, not duplicated.
     */
    public InitMessage(InitMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        this.confHash = message.confHash;
        this.kcvKLK = message.kcvKLK;
        this.kcvMMAC = message.kcvMMAC;
        this.kcvMPIN = message.kcvMPIN;
        this.kcvSMAC = message.kcvSMAC;
        this.terminalModel = message.terminalModel;
        this.paperState = message.paperState;
        this.softwareVersion = message.softwareVersion;
        this.time = message.time;
        this.date = message.date;
        this.TID = message.TID;
        this.flows = message.flows;
        this.protocol = message.protocol;
        this.tInfo = message.tInfo;
        this.endpoint = message.endpoint;
        this.stopListsDetails = message.stopListsDetails;
        this.batteryInfo = message.batteryInfo;
    }

    /**
     * Before building, if the software downloader reports SUCCESS and the downloaded package file
     * exists, it is handed to the terminal's updateSoftware; a null context skips this step.
     */
    public static InitMessage createInitMessage(Context context) {
        if(SoftwareDownloader.getInstance().getStatus() == UpdateSWCommand.UpdateSWError.SUCCESS) {
            File newSWFile = FilesUtils.getFile(context, "conffiles", "aria.apk");
            if(newSWFile != null) {
                if(context != null) {
                    AbstractTerminal.getInstance().updateSoftware(context, newSWFile);
                }
            }
        }

        InitMessage initMessage = new InitMessage();

        // A single timestamp feeds both DATE and TIME, so the two describe the same instant even
        // if the call runs just before midnight.
        long timestamp = System.currentTimeMillis();

        initMessage.setConfHash(calculateConfHash(context));
        initMessage.setDate(DateTime.getDate(timestamp));
        initMessage.setTime(DateTime.getTime(timestamp));
        initMessage.setTerminalModel(AbstractTerminal.getInstance().getModel());
        initMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        initMessage.setSoftwareVersion(CommonConfig.getVersion());
        initMessage.setFlows(ExecFlowDatabase.getInstance().getInitExecFlows());
        initMessage.setEndpoint(collectionEndpoint(context));
        initMessage.setTInfo(createTInfo(context));
        initMessage.setStopListsDetails(getStopListDetails(context));
        initMessage.setBatteryInfo(getBatteryPercentage(context));

        // Protocol "1.0" is sent for Tap2Phone logic and "1.1" in every other case.
        if (AbstractLogic.isTap2Phone()) {
            initMessage.setProtocol("1.0");
        } else {
            initMessage.setProtocol("1.1");
        }

        // Any failure is reported through the exception: its error code is put on the message, and
        // an ErrorForm is shown for every code except NOT_CALC_KCV_KLK, which is only recorded.
        try {
            initMessage.setKcvKLK(AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr());
            initMessage.setKcvMMAC(AbstractTerminal.getInstance().getCryptoDevice().getMMACKcvStr());
            initMessage.setKcvMPIN(AbstractTerminal.getInstance().getCryptoDevice().getMPINKcvStr());
            initMessage.setKcvSMAC(AbstractTerminal.getInstance().getCryptoDevice().getSMACKcvStr());

        } catch (CryptoDeviceException e) {
            initMessage.setErrorCode(e.getErrorCode().code());
            if(e.getErrorCode().getValue() != CryptoDeviceErrors.NOT_CALC_KCV_KLK.getValue()) {
                new ErrorForm(e, 5000).show();
            }
        }
        initMessage.setPaperState(AbstractTerminal.getInstance().getPrinter().isPaperMissing()? "0" : "1");

        // Calls the native CreateInitMessage with no arguments after all fields are set, so none
        // of the built message is passed to it.
        CreateInitMessage();

        return initMessage;
    }

    /**
     * Returns a new InitMessage built by the copy constructor, so the copy shares its nested
     * objects with this one.
     */
    @Override
    public Message copy() {
        return new InitMessage(this);
    }

    /**
     * Returns null when there are no rows; otherwise it makes one StopList per row from its server
     * last-update value and type, and takes the supplier from the first row only. For example, two
     * rows give two StopList entries and row 0's supplier.
     */
    private static UpdateStopListsCommandDetails getStopListDetails(Context context) {

        List<StopListDatabaseObject> stopListsList = DatabaseService.getInstance().getService().stopListsDAO().getAll();
        if(stopListsList.isEmpty()) {
            return null;
        } else {
            List<StopList> lists = new ArrayList<>();
            UpdateStopListsCommandDetails updateStopListsCommandDetails = new UpdateStopListsCommandDetails();
            for(int i = 0; i < stopListsList.size(); ++i) {
                lists.add(new StopList(Long.valueOf(stopListsList.get(i).getServerLastUpdate()), stopListsList.get(i).getType()));
            }

            updateStopListsCommandDetails.setSupplier(stopListsList.get(0).getSupplier());
            updateStopListsCommandDetails.setLists(lists);
            return updateStopListsCommandDetails;
        }
    }

    /**
     * Wi-Fi is written first and telephony second, and they set different fields. Coordinates come
     * from the last location known to AbstractLogic, and only when the GPS or the network provider
     * is enabled; otherwise latitude and longitude stay null.
     */
    private static TInfo createTInfo(final Context applicationContext) {
        TInfo tInfo = new TInfo();

        new WiFiInfo(applicationContext).writeToInit(tInfo);

        new TelephoneInfo(applicationContext).writeToInit(tInfo);

        LocationManager lm = (LocationManager)applicationContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gps_enabled || network_enabled) {
            LocationInfo locationInfo = AbstractLogic.getInstance().getLocationInfo();
            if (locationInfo != null) {
                tInfo.setGpsLat(String.valueOf(locationInfo.getLastLatitude()));
                tInfo.setGpsLon(String.valueOf(locationInfo.getLastLongitude()));
            }
        }

        return tInfo;
    }

    /**
     * Hex-encodes the hash from FileChecker.calcHash with false as its second argument, and falls
     * back to "" when it returns null, so CONF_HASH is never null.
     */
    private static String calculateConfHash(Context context) {
        byte[] hash = new FileChecker().calcHash(context, false);
        if(hash != null) {
            return ByteUtils.bytesToHexString(hash);
        } else {
            return "";
        }
    }

    /**
     * Builds a new Endpoint from the stored flow ID, step ID and variables only when the store's
     * need-send flag is set, and returns null otherwise.
     */
    private static Endpoint collectionEndpoint(Context context) {
        EndpointDatabase endpointDatabase = EndpointDatabase.getInstance();
        boolean endpointNeedSend = endpointDatabase.getNeedSendEndpoint(context);
        if(endpointNeedSend) {
            Endpoint endpoint = new Endpoint();
            endpoint.setFlowId(endpointDatabase.getFlowId(context));
            endpoint.setStepId(endpointDatabase.getStepId(context));
            endpoint.setVariables(endpointDatabase.getVariables(context));
            return endpoint;
        }
        return null;
    }

    private static BatteryInfo getBatteryPercentage(Context context) {
        // From API 23 the level is the capacity property read directly, and charging comes from
        // BatteryManager.isCharging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            String batLevel = String.valueOf(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));

            String charging = bm.isCharging() ? "1" : "0";
            return new BatteryInfo(batLevel, charging);

        } else {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null if there is none.
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            if (batteryStatus != null) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
                // Counts a full battery as on charge, as well as one that is charging.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Scales level by scale and truncates, for example level 45 with scale 50 gives
                // 0.9 and then "90".
                double batteryPct = level / (double) scale;

                String batLevel = String.valueOf((int)(batteryPct * 100));
                String batCharge = "0";
                if(isCharging) {
                    batCharge = "1";
                }
                return new BatteryInfo(batLevel, batCharge);
            } else {
                return null;
            }
        }
    }

    private static native void CreateInitMessage();
}
