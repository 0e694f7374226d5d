/*
 * Singleton Retrofit service for the certificate authority endpoint. getCert wraps the interface
 * call in an HttpCallFactory and runs it through the inherited execute, which may throw
 * NotInitializedException or NetworkException. Its Gson reads only @Expose fields, and its
 * configuration comes from a CaRemoteConfig. Unlike PosCommandsService, it installs only the HTTP
 * interceptor, with no MAC interceptor.
 */
package com.sdk.common.services.aria;

import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.services.CaRemoteConfig;
import com.sdk.common.services.RemoteConfig;
import com.sdk.common.services.RemoteService;

import retrofit2.Call;

public class CertificationAuthorityService extends RemoteService<CertificationAuthorityRemoteService> {

    private final CaRemoteConfig caRemoteConfig = new CaRemoteConfig();
    public static final CertificationAuthorityService INSTANCE = new CertificationAuthorityService();

    private CertificationAuthorityService() {
        super(CertificationAuthorityRemoteService.class);
    }

    public CAResponseMessage getCert(final CACertRequestMessage certRequestMessage) throws NotInitializedException, NetworkException {
        return this.execute(new HttpCallFactory<CAResponseMessage>() {
            @Override
            public Call<CAResponseMessage> getHttpCall() {
                // The factory builds a new Call each time it is asked, from the inherited Retrofit
                // proxy in service.
                return service.getCert(certRequestMessage);
            }
        });
    }

    @Override
    protected Gson getGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    @Override
    public RemoteConfig getRemoteConfig() {
        return caRemoteConfig;
    }

    @Override
    public void updateInterceptors() {
        addHttpInterceptor();
    }
}
