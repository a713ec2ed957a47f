// Stand-in for the healthbox express (banner) ad: shown as a plain view in the container, or fails
// when the placement fails to show; release takes the view out again.
package com.healthbox.cnadunion.adtype.express

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.healthbox.cnadunion.adtype.HBAd
import com.healthbox.cnadunion.adtype.HBAdManager

interface HBExpressAdListener {
    fun onAdClicked()
    fun onAdFailed(message: String)
    fun onAdViewed()
}

class HBExpressAd(placement: String) : HBAd(placement) {
    private var adView: TextView? = null

    fun show(container: ViewGroup, listener: HBExpressAdListener, activity: Activity) {
        if (failing) {
            listener.onAdFailed("show failed")
            return
        }
        adView = TextView(activity).apply {
            text = "AD"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener { listener.onAdClicked() }
        }
        container.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        listener.onAdViewed()
    }

    override fun release() {
        super.release()
        (adView?.parent as? ViewGroup)?.removeView(adView)
        adView = null
    }
}

object HBExpressAdManager : HBAdManager<HBExpressAd>(::HBExpressAd)
