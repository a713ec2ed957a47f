/*
 * Declares the game's task endpoints (stage tasks, music tasks, daily tasks and sign-in), each
 * returning the raw response body for the caller to parse. Most lists and reward claims come in
 * pairs: one path ends in ByAuth and the other does not, matching the logged-in and visitor split
 * seen in MusicRequestHelper. Each reward claim is a form-encoded POST, so the common parameters
 * and the signature are appended after its fields rather than put into the URL.
 */
package com.welvimex.guessmusic.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface TaskRequest {

    /*闯关游戏任务*/
    @GET("/api/guessmusic/stormPassTask")
    fun getBreakthroughList(
    ) : Call<ResponseBody>

    /**
     * The logged-in claim for a stage task; its visitor twin below takes the same taskId field and
     * posts it to the path without ByAuth.
     */
    @FormUrlEncoded
    @POST("/api/guessmusic/fetchStormPassCoinsByAuth")
    fun getBreakthroughReward(
            @Field("taskId") taskId: Int
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/guessmusic/fetchStormPassCoins")
    fun getVisitorBreakthroughReward(
            @Field("taskId") taskId: Int
    ) : Call<ResponseBody>

    @GET("/api/guessmusic/musicTaskListByAuth")
    fun getGuessMusicTaskList(
    ) : Call<ResponseBody>

    @GET("/api/guessmusic/musicTaskList")
    fun getVisitorGuessMusicTaskList(
    ) : Call<ResponseBody>

    /**
     * Music task rewards are identified by the song's position, not by a task id.
     */
    @FormUrlEncoded
    @POST("/api/guessmusic/musicTask/fetchRewardByAuth")
    fun getGuessMusicTaskReward(
        @Field("musicPosition") musicPosition : Int
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/guessmusic/musicTask/fetchReward")
    fun getVisitorGuessMusicTaskReward(
        @Field("musicPosition") musicPosition : Int
    ) : Call<ResponseBody>

    @GET("/api/guessmusic/everyDayTaskListByAuth")
    fun getDailyTaskList(
    ) : Call<ResponseBody>

    @GET("/api/guessmusic/everyDayTaskList")
    fun getVisitorDailyTaskList(
    ) : Call<ResponseBody>

    /**
     * The daily reward sends both the task id, under the snake_case field name task_id, and the
     * music position.
     */
    @FormUrlEncoded
    @POST("/api/guessmusic/everyday/fetchRewardByAuth")
    fun getDailyTaskReward(
        @Field("task_id") taskId : Int,
        @Field("musicPosition") musicPosition : Int
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/guessmusic/everyday/fetchReward")
    fun getVisitorDailyTaskReward(
            @Field("task_id") taskId : Int,
            @Field("musicPosition") musicPosition : Int
    ) : Call<ResponseBody>

    /**
     * The sign list has a single path with no ByAuth variant, so for a logged-in user the
     * Authorization header is the only difference.
     */
    @GET( "/api/guessmusic/getSignTaskList" )
    fun getSignTaskList() : Call<ResponseBody>

    /**
     * The day being claimed is sent as checkPoint; the visitor version below posts the same field.
     */
    @FormUrlEncoded
    @POST( "/api/guessmusic/signByAuth" )
    fun getSignTaskReward(
        @Field("checkPoint") checkPoint : Int
    ) : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/guessmusic/sign")
    fun getVisitorSignTaskReward(
            @Field("checkPoint") checkPoint : Int
    ) : Call<ResponseBody>

    @GET("/api/task/getSignCardInfo")
    fun getSignCardInfo(
    ) : Call<ResponseBody>

    @POST("/api/task/signCreate")
    fun signCreate(
    ) : Call<ResponseBody>
}
