/*
 * Retrofit interface for the two registration endpoints; each POSTs a request object as the body
 * and returns a CAT2PResponseMessage.
 */
package com.torrovik.cardterminal.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface T2PCertificationAuthorityApi {

    @POST("reg/init")
    Call<CAT2PResponseMessage> init(@Body CAInitRequestMessage data);

    @POST("reg/certs")
    Call<CAT2PResponseMessage> getCerts(@Body CAT2PCertRequestMessage data);

}
