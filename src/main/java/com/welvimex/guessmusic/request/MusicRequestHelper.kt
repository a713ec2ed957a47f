/*
 * Wraps the MusicRequest service so that callers pass only arguments and a Retrofit Callback, and
 * each call is enqueued at once on OkHttp's thread pool. The service runs on the shared Retrofit
 * instance from RequestManager, so every request here gets the common parameters, the signature
 * and any Authorization header from its interceptor. A player's answer is turned into a lowercase
 * hex digest before it is sent, so the plain answer never leaves the device.
 */
package com.welvimex.guessmusic.request

import com.welvimex.guessmusic.UserInfoManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import okhttp3.ResponseBody
import retrofit2.Callback

/**
 * Single entry point for the music endpoints. Most calls pick the logged-in or the visitor
 * endpoint from UserInfoManager.isLogin at call time.
 */
object MusicRequestHelper {

    /**
     * Created once, when the object is first touched; that first access also makes RequestManager
     * build its client if nothing else has.
     */
    private val request: MusicRequest = RequestManager.getRetrofit().create(MusicRequest::class.java)

    fun getCurrentMusicInfo(callback: Callback<ResponseBody>) {
        val call = request.getCurrentMusicInfo()
        call.enqueue(callback)
    }

    fun commitMusicAnswer(musicId : Int, answer: String, position: Int, time: Int, callback: Callback<ResponseBody>) {
        // Trimming first means " Song " and "Song" produce the same 32-character digest.
        val encodeAnswer = encode(answer.trim())
        // isLogin is read on every call, so logging in or out between two calls switches the
        // endpoint without rebuilding anything.
        val call =
            if (UserInfoManager.isLogin)
                request.commitMusicAnswer(musicId, encodeAnswer, position, time)
            else
                request.commitVisitorMusicAnswer(musicId, encodeAnswer, position, time)
        call.enqueue(callback)
    }

    fun doubleReward(callback: Callback<ResponseBody>) {
        val call =
                if (UserInfoManager.isLogin)
                    request.doubleReward()
                else
                    request.visitorDoubleReward()
        call.enqueue(callback)
    }

    fun fetchRedPackage(callback: Callback<ResponseBody>) {
        val call =
            if (UserInfoManager.isLogin)
                request.fetchRedPackage()
            else
                request.visitorFetchRedPackage()
        call.enqueue(callback)
    }

    fun fetchTopBarRedPackage(id:Int, callback: Callback<ResponseBody>) {
        val call =
                if (UserInfoManager.isLogin)
                    request.fetchTopBarRedPackage(id)
                else
                    request.visitorFetchTopBarRedPackage(id)
        call.enqueue(callback)
    }

    fun resetErrorMusic(musicId : Int, callback: Callback<ResponseBody>) {
        val call = request.resetErrorMusic(musicId)
        call.enqueue(callback)
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and writes each of the 16 bytes as two hex digits; if the
     * algorithm is unavailable it prints the trace and returns an empty string.
     */
    private fun encode(str: String): String {
        return try {
            val instance = MessageDigest.getInstance("MD5")
            val digest: ByteArray = instance.digest(str.toByteArray())
            val sb = StringBuffer()
            digest.forEach {
                // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff" instead
                // of a sign-extended "ffffffff".
                var hexString = Integer.toHexString(it.toInt() and 0xFF)
                // Pads single digits so every byte takes two characters; byte 0x0A gives "a", then
                // "0a".
                if (hexString.length < 2) {
                    hexString = "0" + hexString
                }
                sb.append(hexString)
            }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            ""
        }
    }

    fun getRewardVideoAdFrequency(callback: Callback<ResponseBody>) {
        val call = request.getRewardVideoAdFrequency()
        call.enqueue(callback)
    }

    fun getTopTenRedPackage(callback: Callback<ResponseBody>) {
        val call = request.getTopTenRedPackage()
        call.enqueue(callback)
    }
}
