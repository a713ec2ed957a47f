/*
 * Enqueues one page of the news list on the shared client and hands the response body to the
 * caller's callback.
 */
package com.welvimex.guessmusic.request

import okhttp3.ResponseBody
import retrofit2.Callback

object NewsRequestHelper {

    private val request: NewsRequest = RequestManager.getRetrofit().create(NewsRequest::class.java)

    fun getNewsList(
        page: Int,
        callback: Callback<ResponseBody>
    ){
        val call = request.getNewsList(page = page)
        call.enqueue(callback)
    }

}
