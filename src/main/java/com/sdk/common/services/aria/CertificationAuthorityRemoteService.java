/*
 * Retrofit endpoint that posts a CACertRequestMessage to aria-web/getCadCert and decodes the reply
 * as CAResponseMessage.
 */
package com.sdk.common.services.aria;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CertificationAuthorityRemoteService {
    @POST("aria-web/getCadCert")
    Call<CAResponseMessage> getCert(@Body CACertRequestMessage payload);

}
