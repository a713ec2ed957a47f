/*
 * Reports the device's push token with its brand type through the shared client; unlike the other
 * helpers, it takes a BaseCallback and passes it straight to enqueue.
 */
package com.welvimex.guessmusic.request

import okhttp3.ResponseBody
import retrofit2.Call

object PushRequestHelper {
    private val request: PushRequest = RequestManager.getRetrofit().create(PushRequest::class.java)

    fun reportPushToken(
        brandType: Int,
        pushToken: String,
        callback: BaseCallback
    ){
        val call: Call<ResponseBody> = request.reportPushToken(brandType,pushToken)
        call.enqueue(callback)
    }
}
