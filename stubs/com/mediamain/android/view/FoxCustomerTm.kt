// Stand-in for the game-ad (FoxCustomerTm) SDK: loadAd answers on the main looper with an
// activity page for the slot and user, and openFoxActivity opens that page with a VIEW intent.
package com.mediamain.android.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.mediamain.android.view.interfaces.FoxNsTmListener
import com.mediamain.android.view.video.bean.FoxResponseBean

class FoxCustomerTm(private val activity: Activity) {
    private var listener: FoxNsTmListener? = null

    fun setAdListener(listener: FoxNsTmListener) {
        this.listener = listener
    }

    fun loadAd(slotId: Int, userId: String) {
        val data = FoxResponseBean.DataBean()
        data.activityUrl = "https://game.example/activity?slotId=$slotId&userId=${Uri.encode(userId)}"
        val result = Gson().toJson(data)
        Handler(Looper.getMainLooper()).post { listener?.onReceiveAd(result) }
    }

    fun adExposed() {
        Log.i("FoxCustomerTm", "exposed")
    }

    fun adClicked() {
        Log.i("FoxCustomerTm", "clicked")
    }

    fun openFoxActivity(url: String?) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
