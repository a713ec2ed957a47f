// Stand-in for the healthbox splash ad: shown as a plain view in the container, viewed at once and
// dismissed as TIME_OVER after two seconds, or dismissed as OTHER when the placement fails to show.
package com.healthbox.cnadunion.adtype.splash

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.healthbox.cnadunion.adtype.HBAd
import com.healthbox.cnadunion.adtype.HBAdManager

interface HBSplashAdListener {
    enum class DismissedType { SKIP, TIME_OVER, OTHER }

    fun onAdDismissed(dismissedType: DismissedType, message: String)
    fun onAdClicked()
    fun onAdViewed()
}

class HBSplashAd(placement: String) : HBAd(placement) {
    fun show(container: ViewGroup, listener: HBSplashAdListener) {
        if (failing) {
            listener.onAdDismissed(HBSplashAdListener.DismissedType.OTHER, "show failed")
            return
        }
        container.addView(TextView(container.context).apply {
            text = "AD"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        listener.onAdViewed()
        handler.postDelayed({ listener.onAdDismissed(HBSplashAdListener.DismissedType.TIME_OVER, "") }, 2000)
    }
}

object HBSplashAdManager : HBAdManager<HBSplashAd>(::HBSplashAd)
