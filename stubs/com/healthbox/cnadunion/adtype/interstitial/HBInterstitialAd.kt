// Stand-in for the healthbox interstitial ad: when shown it is viewed, then closed on the main
// looper, or fails when the placement fails to show.
package com.healthbox.cnadunion.adtype.interstitial

import android.app.Activity
import com.healthbox.cnadunion.adtype.HBAd
import com.healthbox.cnadunion.adtype.HBAdManager

interface HBInterstitialAdListener {
    fun onAdFailed(message: String)
    fun onAdClosed()
    fun onAdViewed()
    fun onAdClicked()
}

class HBInterstitialAd(placement: String) : HBAd(placement) {
    fun show(listener: HBInterstitialAdListener, activity: Activity) {
        if (failing) {
            listener.onAdFailed("show failed")
            return
        }
        listener.onAdViewed()
        handler.post { listener.onAdClosed() }
    }
}

object HBInterstitialAdManager : HBAdManager<HBInterstitialAd>(::HBInterstitialAd)
