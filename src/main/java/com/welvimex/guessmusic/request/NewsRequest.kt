/*
 * Declares the paged news list request, which sends the page number as the "page" query parameter.
 */
package com.welvimex.guessmusic.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface NewsRequest {
    @GET("/api/news/list")
    fun getNewsList(
        @Query("page") page: Int
    ): Call<ResponseBody>

}
