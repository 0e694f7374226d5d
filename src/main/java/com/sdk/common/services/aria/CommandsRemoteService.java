/*
 * Retrofit endpoints for the command channel. One is a GET of stop lists filtered by supplier,
 * list name and a lastUpdate value, returned as a raw body. The other is a POST of a message list
 * that returns a ResponseMessage.
 */
package com.sdk.common.services.aria;

import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CommandsRemoteService {

    @GET("aria-web/getStopList")
    Call<ResponseBody> downloadStopLists(@Query("supplier") String supplier, @Query("list") String list, @Query("lastUpdate") Long lastUpdate);

    @POST("aria-web/message")
    Call<ResponseMessage> sendMessages(@Body List<Message> messages);

}
