/*
 * Retrofit endpoints marked @Streaming, so response bodies are read from the connection instead of
 * buffered in memory. One fetches a named file for a terminal serial number. The other fetches a
 * software file with a caller-supplied Range header, which allows partial downloads.
 */
package com.sdk.common.services.aria;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface StreamingRemoteService {

    @GET("aria-web/getFile")
    @Streaming
    Call<ResponseBody> downloadFile(@Query("name") String name, @Query("terminalSN") String terminalSN);

    @GET("aria-web/getSoftware")
    @Streaming
    Call<ResponseBody> downloadSoftwareFile(@Header("Range") String range, @Query("file") String file);

}
