/*
 * Checks the shared request layer through the helper objects, without the UI. It covers the common
 * and signing parameters each request carries and their order, the login header, refusal of a
 * repeated URL within a short window, and pretty chunked logging. It also covers BaseCallback's
 * envelope handling, the switch to ByAuth endpoints after login, and the push-token report. Each
 * callback appends either the ResultData or the string failed to results, so indices into results
 * follow the order of replies.
 */
package com.welvimex.guessmusic

import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.MusicRequestHelper
import com.welvimex.guessmusic.request.NewsRequestHelper
import com.welvimex.guessmusic.request.PrettyJsonLogger
import com.welvimex.guessmusic.request.PushRequestHelper
import com.welvimex.guessmusic.request.RequestManager
import com.welvimex.guessmusic.request.ResultData
import com.welvimex.guessmusic.request.TaskRequestHelper
import com.welvimex.guessmusic.request.UserRequestHelper
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.http.GET

class RequestTest : AppTest() {
    /**
     * A sound file rather than a JSON envelope, used to watch BaseCallback fail.
     */
    interface RawRequest {
        @GET("/music/101.wav")
        fun getMusic(): Call<ResponseBody>
    }

    private val results = mutableListOf<Any>()
    /**
     * A getter, so each use builds a new callback object, and all of them append to the same
     * results list.
     */
    private val callback
        get() = object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                results += resultData
            }

            override fun onResponseFailed() {
                results += "failed"
            }
        }
    /**
     * Compared as a set, so only their presence is checked, not their order among themselves.
     */
    private val common = setOf("os", "version", "app_id", "channel_id", "device_id", "timestamp")

    private fun last(path: String) = server.received.last { it.path == path }

    /**
     * Parameter names in the order the server received them.
     */
    private fun names(path: String) = last(path).params.map { it.first }

    private fun data(index: Int) = (results[index] as ResultData).data

    @Test
    fun everyRequestCarriesTheCommonParametersItsSignAndTheLoginHeader() {
        MusicRequestHelper.getCurrentMusicInfo(callback)
        settle()
        TaskRequestHelper.getSignInReward(1, callback)
        settle()
        UserRequestHelper.feedback("好听", callback)
        settle()
        // The server refuses a wrong sign with code 403.
        assertEquals(listOf(0, 0, 0), results.map { (it as ResultData).code })
        val get = names("/api/guessmusic/currentMusicInfo")
        assertEquals(common, get.take(6).toSet())
        // For a GET the six common parameters come first, followed by sign, imei and
        // imei_device_id.
        assertEquals(listOf("sign", "imei", "imei_device_id"), get.drop(6))
        val form = names("/api/guessmusic/sign")
        // A form post puts the endpoint's own field ahead of the common parameters.
        assertEquals(listOf("checkPoint"), form.take(1))
        assertEquals(common, form.subList(1, 7).toSet())
        assertEquals(listOf("sign", "imei", "imei_device_id"), form.drop(7))
        val multipart = names("/api/user/feedback")
        // In multipart, the own part and the signing fields come before the common parameters.
        assertEquals(listOf("content", "sign", "imei", "imei_device_id"), multipart.take(4))
        assertEquals(common, multipart.drop(4).toSet())
        // There is no Authorization header while logged out; setting UserInfoManager.authorization
        // adds it to later requests.
        assertNull(last("/api/user/feedback").authorization)

        UserInfoManager.authorization = "token-1"
        MusicRequestHelper.getCurrentMusicInfo(callback)
        settle()
        assertEquals("token-1", last("/api/guessmusic/currentMusicInfo").authorization)
    }

    @Test
    fun theSameUrlAgainWithinTenMillisecondsFails() {
        val before = server.received.size
        // Three identical calls in a row: at least one fails on the client and fewer than three
        // reach the server. After 20 ms the same URL is accepted again.
        repeat(3) { NewsRequestHelper.getNewsList(1, callback) }
        settle()
        assertTrue(results.contains("failed"))
        assertTrue(server.received.size - before < 3)
        val received = server.received.size
        Thread.sleep(20)
        NewsRequestHelper.getNewsList(1, callback)
        settle()
        assertEquals(received + 1, server.received.size)
    }

    @Test
    fun responsesAreLoggedPrettyAndInChunksOfAtMost2000() {
        NewsRequestHelper.getNewsList(1, callback)
        settle()
        val logs = { ShadowLog.getLogsForTag("RequestManager").map { it.msg } }
        // A JSON body is logged reformatted with two-space indentation, after a leading space and
        // newline.
        assertTrue(logs().any { it.startsWith(" \n{\n  \"code\": 0,") })
        val count = logs().size
        PrettyJsonLogger().log("x".repeat(4500))
        PrettyJsonLogger().log("{not json")
        // The 4500 characters that are not JSON are split into 2000, 2000 and 500, and text that
        // fails to parse is logged unchanged.
        assertEquals(listOf(2000, 2000, 500), logs().subList(count, count + 3).map { it.length })
        assertEquals("{not json", logs().last())
    }

    @Test
    fun baseCallbackHandsOnTheEnvelopeAndFailsOnAnythingElse() {
        UserRequestHelper.getUserInfo(callback)
        settle()
        NewsRequestHelper.getNewsList(2, callback)
        settle()
        RequestManager.getRetrofit().create(RawRequest::class.java).getMusic().enqueue(callback)
        settle()
        assertTrue(data(0) is JSONObject)
        // User info data arrives as an object and the news list as an array, and page 2's first
        // item has id 11.
        assertEquals(11, (data(1) as JSONArray).getJSONObject(0).getInt("id"))
        assertEquals("2", last("/api/news/list").param("page"))
        // The sound file's body is not an envelope, so onResponseFailed runs.
        assertEquals("failed", results[2])
    }

    @Test
    fun loggedInCallsTakeTheByAuthEndpointsAndAnswersAreHashed() {
        TaskRequestHelper.getDailyTaskList(callback)
        MusicRequestHelper.commitMusicAnswer(103, " 月亮代表我的心 ", 2, 7, callback)
        settle()
        // The answer is sent as a fixed hex digest, not as the text.
        assertEquals("016bbec57bcfd1110bae2112cd2ec478", last("/api/guessmusic/commitAnswer").param("answer"))
        // While logged out the plain task-list endpoint is used. After authorization is set, the
        // same calls go to their ByAuth variants.
        assertTrue(paths().contains("/api/guessmusic/everyDayTaskList"))
        UserInfoManager.authorization = "token-1"
        TaskRequestHelper.getDailyTaskList(callback)
        TaskRequestHelper.getSignInReward(1, callback)
        MusicRequestHelper.fetchRedPackage(callback)
        settle()
        assertTrue(paths().containsAll(listOf("/api/guessmusic/everyDayTaskListByAuth", "/api/guessmusic/signByAuth", "/api/guessmusic/fetchRedPackageByAuth")))
    }

    @Test
    fun pushTokenReachesTheServer() {
        PushRequestHelper.reportPushToken(3, "push-token", callback)
        settle()
        // brandType is sent as given, and the server echoes pushToken back in its data.
        assertEquals(listOf("3", "push-token"), listOf("brandType", "pushToken").map { last("/api/reportPushToken").param(it) })
        assertEquals("push-token", (data(0) as JSONObject).getString("pushToken"))
    }
}
