/*
 * Wraps the user endpoints of UserRequest in a singleton that builds the Retrofit proxy once from
 * RequestManager's shared Retrofit instance. getUserInfo, login and feedback enqueue their calls
 * asynchronously and pass the raw response to the caller's callback. coinsWithCash handles its own
 * response through a BaseCallback and writes the server's totals into UserInfoManager.userInfo.
 */
package com.welvimex.guessmusic.request

import android.widget.Toast
import com.healthbox.cnframework.HBApplication
import com.welvimex.guessmusic.UserInfoManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Callback

object UserRequestHelper {
    /**
     * Created the first time the object is used, and then shared by every call below.
     */
    private val request: UserRequest = RequestManager.getRetrofit().create(UserRequest::class.java)

    fun getUserInfo(callback: Callback<ResponseBody>) {
        request.getUserInfo().enqueue(callback)
    }

    fun login(code: String, callback: Callback<ResponseBody>) {
        request.login(code).enqueue(callback)
    }

    fun feedback(content: String, callback: Callback<ResponseBody>) {
        // The text goes out as a single multipart part named content, with a text/plain media
        // type.
        request.feedback(content.toRequestBody("text/plain".toMediaType())).enqueue(callback)
    }

    /**
     * Exchanges the coins for cash; the server's totals replace the stored ones, which posts both
     * change events. A refusal shows the server's message.
     */
    fun coinsWithCash() {
        request.coinsWithCash().enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != 0) {
                    Toast.makeText(HBApplication.context, resultData.msg, Toast.LENGTH_SHORT).show()
                    return
                }
                // The cast expects a successful envelope's data to be a JSONObject. optInt and
                // optString fall back to 0 and an empty string when a key is missing, so a partial
                // reply still overwrites both totals.
                val data = resultData.data as JSONObject
                UserInfoManager.userInfo.totalCoins = data.optInt("userTotalCoins")
                UserInfoManager.userInfo.totalCash = data.optString("userTotalCash")
            }
        })
    }
}
