/*
 * Singleton service for binary downloads through StreamingRemoteService, addressed and timed by an
 * AriaRemoteConfig. It has no Gson converter, so the bodies arrive raw. Both methods go through
 * RemoteService.downloadFile and turn a not-initialized service into a logged false.
 */
package com.sdk.common.services;

import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.sdk.common.services.aria.StreamingRemoteService;

import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;

public class StreamingService extends RemoteService<StreamingRemoteService> {

    public static final StreamingService INSTANCE = new StreamingService();

    private final AriaRemoteConfig ariaRemoteConfig = new AriaRemoteConfig();

    /**
     * Package-private, so INSTANCE is the only instance created from outside this package.
     */
    StreamingService() {
        super(StreamingRemoteService.class);
    }

    /**
     * Never cancelled, and always overwrites any existing file because append is false.
     */
    public boolean downloadFileSync(String downloadFileName, String serial, String destinationPath, String fileName) {
        try {
            return downloadFile(new HttpCallFactory<ResponseBody>() {
                @Override
                public Call<ResponseBody> getHttpCall() {
                    return service.downloadFile(downloadFileName, serial);
                }
            }, destinationPath, fileName, () -> false, false);
        } catch (NotInitializedException e) {
            Logger.instance()
                    .e(TAG, String.format("Failed to downloadFile %s, got NotInitializedException", downloadFileName));
            return false;
        }
    }

    public boolean downloadSoftwareSync(final String downloadFileName, String destinationPath,
            String fileName, long downloadedBytes, Canceller cancelletable) {
        // Builds the HTTP Range value from the bytes already on disk; for example, 1024 gives
        // "bytes=1024-".
        final String downloadedBytesHeader = String.format("bytes=%1$s-", String.valueOf(downloadedBytes));
        try {
            return downloadFile(new HttpCallFactory<ResponseBody>() {
                @Override
                public Call<ResponseBody> getHttpCall() {
                    return service.downloadSoftwareFile(downloadedBytesHeader, downloadFileName);
                }
            }, destinationPath, fileName, cancelletable, downloadedBytes > 0);
        } catch (NotInitializedException e) {
            Logger.instance()
                    .e(TAG, String.format("Failed to downloadSoftwareFile %s, got NotInitializedException", downloadFileName));
            return false;
        }
    }

    @Override
    protected RemoteConfig getRemoteConfig() {
        return ariaRemoteConfig;
    }

    @Override
    public void updateInterceptors() {
        addHttpInterceptor(HttpLoggingInterceptor.Level.BASIC);
    }

    @Override
    protected Gson getGson() {
        return null;
    }
}
