package com.welvimex.guessmusic.request

import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Parses the {"code","msg","data"} envelope into ResultData, data as a JSONObject or JSONArray
 * (an empty JSONObject when absent), and hands it to onResponseSucceed. A failed call, an HTTP
 * error or a body that is not that envelope reaches onResponseFailed.
 */
abstract class BaseCallback : Callback<ResponseBody> {
    abstract fun onResponseSucceed(resultData: ResultData)

    /**
     * Empty by default, so callers that don't override it ignore failures.
     */
    open fun onResponseFailed() {
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val resultData = try {
            // body() is null for an HTTP error, so the `!!` throws and the error reaches
            // onResponseFailed.
            val json = JSONObject(response.body()!!.string())
            val data = json.opt("data")
            // A missing code throws; a missing msg reads as empty.
            ResultData(json.getInt("code"), json.optString("msg"), data as? JSONArray ?: data as? JSONObject ?: JSONObject())
        } catch (e: Exception) {
            onResponseFailed()
            return
        }
        // Called outside the try, so an exception in the handler is not reported as a failed
        // response.
        onResponseSucceed(resultData)
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        onResponseFailed()
    }
}
