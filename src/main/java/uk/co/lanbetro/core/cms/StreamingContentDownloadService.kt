/*
 * Declares the two Retrofit calls used against a full asset URL: a HEAD request for headers and a
 * streamed GET for the body.
 */
package uk.co.lanbetro.core.cms

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Streaming
import retrofit2.http.Url

interface StreamingContentDownloadService {

    @HEAD
    fun determineFileLastUpdated(@Url fileUrl: String): Call<Void>

    @Streaming
    @GET
    fun downloadFileWithDynamicUrlAsync(@Url fileUrl: String): Call<ResponseBody>
}
