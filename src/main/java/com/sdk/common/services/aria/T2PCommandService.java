/*
 * Posts terminal message lists to the ARIA destination and downloads files from it through the
 * base remote service, reading connection settings from app preferences. Before posting, each
 * message gets a MAC computed over key-sorted JSON of a copy whose MAC field holds a fixed
 * placeholder. The list is then written with a Gson limited to @Expose fields that uses custom
 * Command adapters. The host URL is decrypted from a hex file and checked against a stored hash; a
 * decryption failure, a hash mismatch or a failed SSL check each call ByteWriter.writeByte(8,
 * 0x80).
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.AddressType;
import com.torrovik.common.Files;
import com.torrovik.common.Protocol;
import com.torrovik.common.T2PRemoteService;
import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.AppConstants;
import com.sdk.common.dexprotector.loader.ByteWriter;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.rkl.KeyStoreEncrypter;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.MACUtils;
import com.sdk.common.utils.database.preferences.AppPreferences;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

public class T2PCommandService extends BaseCurlRemoteService {

    /**
     * Shared instance; only the private constructor sets both timeouts to 60.
     */
    public static final T2PCommandService INSTANCE = new T2PCommandService();

    private Gson gson;

    private T2PCommandService() {
        super();
        this.gson = getGson();
        CONNECT_TIMEOUT = 60;
        READ_TIMEOUT = 60;
    }

    /**
     * Does not set CONNECT_TIMEOUT or READ_TIMEOUT, and ignores its argument.
     */
    public T2PCommandService(Object param) {
        this.gson = getGson();
    }

    public ResponseMessage sendCommandsSync(List<Message> messages) throws NotInitializedException, NetworkException {
        // MACs are set first because the MAC field is part of each serialized message; a message
        // whose MAC failed is sent anyway with its error code.
        setMacs(messages);
        String postData = gson.toJson(messages, new TypeToken<List<Message>>() {
        }.getType());
        RemoteResult remoteResult = execute("aria-web/message", postData, Destination.ARIA);
        if (isFailSSLVerification(remoteResult.errorCurlCode))
            new ByteWriter().writeByte(8, (byte) 0x80);
        // The parser reads the body of this same result; whether it runs is up to checkResponse.
        return this.<ResponseMessage>checkResponse(remoteResult, new JsonResponseParser<ResponseMessage>() {
            @Override
            public ResponseMessage parseInternal() {
                return gson.fromJson(remoteResult.responseBody, ResponseMessage.class);
            }
        });
    }

    public boolean downloadSoftwareSync(String downloadFileName, String dirPath, String saveFileName, long downloadedBytes,
                                        T2PRemoteService.Canceller cancellable) {
        return false;
    }

    public boolean downloadFileSync(String downloadFileName, String terminalSN, String dirPath, String saveFileName) {
        File file = new File(dirPath, saveFileName);
        // Example: a.bin and 123 give aria-web/getFile?name=a.bin&terminalSN=123, with the values
        // inserted exactly as given.
        String getFileString = String.format("%1$s?name=%2$s&terminalSN=%3$s", "aria-web/getFile", downloadFileName, terminalSN);
        return executeGetFile(getFileString, file.getAbsolutePath(), Destination.ARIA);
    }

    public boolean downloadStopListsSync(String supplier, String type, Long lastUpdate, String dirPath, String saveFileName) {
        // A null lastUpdate is written as the text null by %s.
        String getStopListString = String.format("%1$s?supplier=%2$s&list=%3$s&lastUpdate=%4$s", AppConstants.GET_STOP_LIST_URI, supplier, type, lastUpdate);
        return executeGetFile(getStopListString, new File(dirPath, saveFileName).getAbsolutePath(), Destination.ARIA);
    }

    @Override
    public String getIP(Context context) {
        return getPropertiesData(context, AppConstants.KEY_PREF_IP);
    }

    @Override
    public String getDNS(Context context) {
        return getPropertiesData(context, AppConstants.KEY_PREF_DNS);
    }

    @Override
    public AddressType getAddressType(Context context) {
        // A null default makes an unset key return null here instead of reaching lookup.
        String s = getPropertiesData(context, AppConstants.KEY_PREF_ADDRESS_TYPE, null);
        if (s != null) return AddressType.lookup(s);
        else return null;
    }

    @Override
    public String getPort(Context context) {
        return getPropertiesData(context, AppConstants.KEY_PREF_PORT);
    }

    @Override
    public Protocol getProtocol(Context context) {
        // The two-argument form returns an empty string for an unset key, so that string reaches
        // Protocol.lookup.
        String s = getPropertiesData(context, AppConstants.KEY_PREF_PROTOCOL);
        if (s != null) return Protocol.lookup(s);
        else return null;
    }

    @Override
    public String getApiUrl(Context context) {
        // Any failure below leaves this empty, so the URL becomes an empty string, not null.
        byte[] decrypted = new byte[0];
        try {
            byte[] encrypted;
            byte[] decoded;
            File keyStoreFile = FilesUtils.getFile(context, "conffiles", Files.Name.CONF_FILE_HOST_URI);
            encrypted = FilesUtils.readFile(keyStoreFile);
            // The file stores the ciphertext as hex text.
            decoded = ByteUtils.hexStringToByteArray(new String(encrypted));
            decrypted = KeyStoreEncrypter.getInstance().decrypt(decoded);
        } catch (Exception e) {
            new ByteWriter().writeByte(8, (byte) 0x80);
            e.printStackTrace();
        }
        String result = new String(decrypted);

        // A mismatch does not stop the method; the decrypted value is still returned.
        if (!HashSum.compare(context, HashSum.Key.HOST_URI, result)) {
            new ByteWriter().writeByte(8, (byte) 0x80);
        }

        return result;
    }

    @Override
    protected void updateApiUrl(Context context, String address, AddressType type, String port,
                                Protocol protocol) {
        AppPreferences.saveData(context, AppConstants.KEY_PREF_ADDRESS_TYPE, type.name());
        AppPreferences.saveData(context, AppConstants.KEY_PREF_PORT, port);
        AppPreferences.saveData(context, AppConstants.KEY_PREF_PROTOCOL, protocol.value());
        // Only the key for the given type is written, so an address saved earlier under the other
        // key stays; type and protocol must be non-null.
        if (type == AddressType.IP)
            AppPreferences.saveData(context, AppConstants.KEY_PREF_IP, address);
        else if (type == AddressType.DNS)
            AppPreferences.saveData(context, AppConstants.KEY_PREF_DNS, address);
    }

    @Override
    protected Gson getGson() {
        // HTML escaping is off, so characters such as < and = are written literally.
        return new GsonBuilder()
                .registerTypeAdapter(Command.class, getSerializer())
                .registerTypeAdapter(Command.class, getDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
    }

    private Object getDeserializer() {
        return new CustomCommandDeserializer();
    }

    private Object getSerializer() {
        return new CustomCommandSerializer();
    }

    @Override
    protected String getPropertiesData(Context context, String key, String defaultValue) {
        String s = AppPreferences.getData(context, key);
        // An empty stored value counts as unset.
        return (!s.isEmpty()) ? s : defaultValue;
    }

    @Override
    protected String getPropertiesData(Context context, String key) {
        String s = AppPreferences.getData(context, key);
        return (!s.isEmpty()) ? s : "";
    }

    @Override
    protected Destination destination() {
        return Destination.ARIA;
    }

    private void setMacs(List<Message> messages) {
        // One crypto failure does not stop MACs being set on the remaining messages.
        for (int i = 0; i < messages.size(); i++) {
            try {
                messages.get(i).setMAC(calculateMAC(messages.get(i)));
            } catch (CryptoDeviceException er) {
                // The message keeps its previous MAC and gets the device error code; ErrorForm is
                // shown with 5000 as its second argument.
                messages.get(i).setErrorCode(er.getErrorCode().code());
                new ErrorForm(er, 5000).show();
            }
        }
    }

    private String calculateMAC(Message message) throws CryptoDeviceException {
        // A copy keeps the caller's MAC untouched while the placeholder is set.
        Message tmp = message.copy();
        tmp.setMAC("0000000000000000");

        Gson jGson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
        String s = jGson.toJson(tmp, message.getClass());
        // The TreeMap sorts top-level keys; nested objects come back as LinkedTreeMap and go
        // through CustomSortSerializer. Gson reads numbers as Double here, so {"b":1,"a":"x"} is
        // MACed as {"a":"x","b":1.0}.
        String s1 = jGson.toJson(jGson.fromJson(s, new TypeToken<TreeMap<String, Object>>() {
        }.getType()));
        return MACUtils.calculateMAC(s1);
    }
}
