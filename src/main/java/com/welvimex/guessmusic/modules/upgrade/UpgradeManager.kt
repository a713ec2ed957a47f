/*
 * Checks the server for a newer app version and, if one exists, queues an update prompt on the
 * given activity. The request interface is created on each check from RequestManager's Retrofit.
 */
package com.welvimex.guessmusic.modules.upgrade

import android.content.Intent
import android.net.Uri
import com.welvimex.guessmusic.BaseActivity
import com.welvimex.guessmusic.common.view.SimpleAlert
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.RequestManager
import com.welvimex.guessmusic.request.ResultData
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.GET

interface UpgradeRequest {
    @GET("/api/app/upgrade")
    fun getUpgradeInfo(
    ) : Call<ResponseBody>
}

object UpgradeManager {
    /**
     * Offers the server's newest version when its versionCode is above the app's; confirming
     * opens its download page.
     */
    fun checkUpgrade(activity: BaseActivity) {
        RequestManager.getRetrofit().create(UpgradeRequest::class.java).getUpgradeInfo().enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // Data that is not an object ends the check quietly. Network failures do the same,
                // because onResponseFailed is not overridden.
                val data = resultData.data as? JSONObject ?: return
                val appVersionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
                // A missing versionCode reads as 0, so it never prompts. A finishing activity gets
                // no dialog.
                if (resultData.code != 0 || data.optInt("versionCode") <= appVersionCode || activity.isFinishing) {
                    return
                }
                val alert = SimpleAlert(activity, "发现新版本${data.optString("versionName")}\n${data.optString("description")}", "立即更新", "以后再说")
                alert.setConfirmListener {
                    // The url is opened with ACTION_VIEW, so whatever app handles that link does
                    // the download.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url"))))
                }
                activity.showDialog(alert)
            }
        })
    }
}
