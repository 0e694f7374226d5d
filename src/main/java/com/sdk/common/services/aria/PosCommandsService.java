/*
 * Singleton Retrofit service for the non-tap-to-phone command channel. sendCommandsSync posts the
 * message list through the inherited execute. downloadStopListsSync writes a stop list to dirPath
 * and saveFileName through the inherited downloadFile and reports the outcome as a boolean. Its
 * Gson uses custom adapters for Command and reads only @Expose fields. updateInterceptors installs
 * both the HTTP and the MAC interceptor.
 */
package com.sdk.common.services.aria;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.exception.MacException;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.AriaRemoteConfig;
import com.sdk.common.services.RemoteConfig;
import com.sdk.common.services.RemoteService;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class PosCommandsService extends RemoteService<CommandsRemoteService> {

    private final AriaRemoteConfig ariaRemoteConfig = new AriaRemoteConfig();
    public static final PosCommandsService INSTANCE = new PosCommandsService();

    private PosCommandsService() {
        super(CommandsRemoteService.class);
    }

    public ResponseMessage sendCommandsSync(final List<Message> messagesList) throws NotInitializedException, NetworkException, CryptoDeviceException, MacException {
        return this.execute(new HttpCallFactory<ResponseMessage>() {
            @Override
            public Call<ResponseMessage> getHttpCall() {
                return service.sendMessages(messagesList);
            }
        });
    }

    /**
     * Returns false instead of throwing when the service is not initialised; any other outcome is
     * whatever downloadFile returns.
     */
    public boolean downloadStopListsSync(final String supplier, final String type, final Long lastUpdate, String dirPath, String saveFileName) {
        try {
            return downloadFile(new HttpCallFactory<ResponseBody>() {
                @Override
                public Call<ResponseBody> getHttpCall() {
                    return service.downloadStopLists(supplier, type, lastUpdate);
                }
            }, dirPath, saveFileName, () -> false, false);
        } catch (NotInitializedException e) {
            return false;
        }
    }

    @Override
    protected Gson getGson() {
        // Both adapters are registered for Command, so Command values are written by
        // CustomCommandSerializer and read by CustomCommandDeserializer.
        return new GsonBuilder()
                .registerTypeAdapter(Command.class, new CustomCommandSerializer())
                .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    @Override
    public RemoteConfig getRemoteConfig() {
        return ariaRemoteConfig;
    }

    @Override
    public void updateInterceptors() {
        // Adds the MAC interceptor alongside the HTTP one; CertificationAuthorityService adds only
        // the HTTP one.
        addHttpInterceptor();
        addMacInterceptor();
    }

}
