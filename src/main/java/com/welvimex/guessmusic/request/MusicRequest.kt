/*
 * Retrofit declarations for the guess-music endpoints. Each returns a raw ResponseBody call, which
 * the caller enqueues with a BaseCallback that parses the envelope. The caller chooses between a
 * ByAuth endpoint and its visitor twin; nothing here picks one.
 */
package com.welvimex.guessmusic.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Music endpoints. Each reward call has a ByAuth variant for logged-in users and a plain variant
 * for visitors.
 */
interface MusicRequest {

    @GET("/api/guessmusic/currentMusicInfo")
    fun getCurrentMusicInfo(
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/guessmusic/commitAnswerByAuth")
    fun commitMusicAnswer(
        @Field("musicId") musicId : Int,
        @Field("answer") answer : String,
        @Field("position") position : Int,
        @Field("time") time : Int
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/guessmusic/commitAnswer")
    fun commitVisitorMusicAnswer(
        @Field("musicId") musicId : Int,
        @Field("answer") answer : String,
        @Field("position") position : Int,
        @Field("time") time : Int
    ) : Call<ResponseBody>

    @POST("/api/guessmusic/doubleRewardByAuth")
    fun doubleReward(
    ) : Call<ResponseBody>

    @POST("/api/guessmusic/doubleReward")
    fun visitorDoubleReward(
    ) : Call<ResponseBody>

    @POST("/api/guessmusic/fetchRedPackageByAuth")
    fun fetchRedPackage(
    ) : Call<ResponseBody>

    @POST("/api/guessmusic/fetchRedPackage")
    fun visitorFetchRedPackage(
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/guessmusic/fetchTopBarRedPackageByAuth")
    fun fetchTopBarRedPackage(
        @Field("taskId") taskId : Int
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/guessmusic/fetchTopBarRedPackage")
    fun visitorFetchTopBarRedPackage(
        @Field("taskId") taskId : Int
    ) : Call<ResponseBody>

    /**
     * This reset and the GETs below it have no visitor variant, so both kinds of user call the
     * same path.
     */
    @FormUrlEncoded
    @POST("/api/guessmusic/resetErrorMusic")
    fun resetErrorMusic(
        @Field("musicId") musicId : Int
    ) : Call<ResponseBody>

    @GET("/api/guessmusic/rewardVideoAdFrequency")
    fun getRewardVideoAdFrequency(
    ) : Call<ResponseBody>

    @GET("/api/guessmusic/topTenRedPackage")
    fun getTopTenRedPackage(
    ) : Call<ResponseBody>
}
