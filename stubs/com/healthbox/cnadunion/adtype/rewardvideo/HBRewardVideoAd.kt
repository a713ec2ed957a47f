// Stand-in for the healthbox reward video ad: when shown it is viewed, then played to the end, its
// reward verified and closed on the main looper, or fails when the placement fails to show.
package com.healthbox.cnadunion.adtype.rewardvideo

import android.app.Activity
import com.healthbox.cnadunion.adtype.HBAd
import com.healthbox.cnadunion.adtype.HBAdManager

interface HBRewardVideoAdListener {
    fun onAdViewed()
    fun onVideoComplete()
    fun onAdClicked()
    fun onAdFailed(message: String)
    fun onRewardVerify()
    fun onAdClose()
}

class HBRewardVideoAd(placement: String) : HBAd(placement) {
    fun show(listener: HBRewardVideoAdListener, activity: Activity) {
        if (failing) {
            listener.onAdFailed("show failed")
            return
        }
        listener.onAdViewed()
        handler.post {
            listener.onVideoComplete()
            listener.onRewardVerify()
            listener.onAdClose()
        }
    }
}

object HBRewardVideoAdManager : HBAdManager<HBRewardVideoAd>(::HBRewardVideoAd)
