/*
 * Declares the push token report as a form-encoded POST that carries the brand type and the token
 * as fields.
 */
package com.welvimex.guessmusic.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PushRequest {
    @POST("/api/reportPushToken")
    @FormUrlEncoded
    fun reportPushToken(
        @Field("brandType") brandType: Int,
        @Field("pushToken") pushToken: String
    ): Call<ResponseBody>
}
