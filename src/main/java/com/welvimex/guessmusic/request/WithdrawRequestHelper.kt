/*
 * Declares the three withdraw endpoints and a singleton that builds their Retrofit proxy once from
 * RequestManager. The singleton enqueues each call asynchronously and hands the raw response to
 * the caller's callback without parsing it. The list and records endpoints are plain GETs, while a
 * withdrawal posts the chosen amount as the form field cash.
 */
package com.welvimex.guessmusic.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface WithdrawRequest {
    @GET("/api/withdraw/list")
    fun getWithdrawList(
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/withdraw/create")
    fun withdraw(
        @Field("cash") cash : String
    ) : Call<ResponseBody>

    @GET("/api/withdraw/records")
    fun getWithdrawRecords(
    ) : Call<ResponseBody>
}

object WithdrawRequestHelper {
    private val request: WithdrawRequest = RequestManager.getRetrofit().create(WithdrawRequest::class.java)

    fun getWithdrawList(callback: Callback<ResponseBody>) {
        request.getWithdrawList().enqueue(callback)
    }

    /**
     * The amount is passed through unchanged as a string, so the caller sets its format.
     */
    fun withdraw(cash: String, callback: Callback<ResponseBody>) {
        request.withdraw(cash).enqueue(callback)
    }

    fun getWithdrawRecords(callback: Callback<ResponseBody>) {
        request.getWithdrawRecords().enqueue(callback)
    }
}
