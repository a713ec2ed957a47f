package com.welvimex.guessmusic.request

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * User endpoints. The server tells the user by the Authorization header, or by device_id for a
 * visitor.
 */
interface UserRequest {
    @GET("/api/user/info")
    fun getUserInfo(
    ) : Call<ResponseBody>

    /**
     * The login code goes as a form field, so the body is form-encoded rather than JSON.
     */
    @FormUrlEncoded
    @POST("/api/user/wxLogin")
    fun login(
        @Field("code") code : String
    ) : Call<ResponseBody>

    @POST("/api/user/coinsToCash")
    fun coinsWithCash(
    ) : Call<ResponseBody>

    /**
     * Multipart, so the content arrives as a text/plain part that the helper builds from the
     * string.
     */
    @Multipart
    @POST("/api/user/feedback")
    fun feedback(
        @Part("content") content : RequestBody
    ) : Call<ResponseBody>
}
