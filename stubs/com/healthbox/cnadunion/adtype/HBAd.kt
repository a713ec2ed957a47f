// Stand-in for the healthbox ad union's ad base, load listener and managers. A placement is
// enabled while ads are on and its config does not switch it off; a fill answers on the main looper
// after HBAdConfigManager.fillDelayMillis with a new ad, or fails when the placement gets no fill.
package com.healthbox.cnadunion.adtype

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.healthbox.cnadunion.HBAdConfigManager

class HBAdInfo(val adVendorTypeName: String)

open class HBAd(val placement: String) {
    val adInfo = HBAdInfo("standin")
    protected val handler = Handler(Looper.getMainLooper())
    protected val failing: Boolean
        get() = placement in HBAdConfigManager.failingPlacements

    open fun release() {
        handler.removeCallbacksAndMessages(null)
    }
}

interface HBAdLoadListener<T> {
    fun onSucceed(ad: T)
    fun onFailed(message: String)
}

open class HBAdManager<T : HBAd>(private val create: (String) -> T) {
    private val preloaded = mutableMapOf<String, T>()

    fun isAdPlacementEnable(placement: String): Boolean =
        HBAdConfigManager.adEnable && placement !in HBAdConfigManager.disabledPlacements

    fun existValidAd(placement: String): Boolean = preloaded.containsKey(placement)

    fun preloadAd(context: Context, placement: String) {
        fill(placement) { ad -> ad?.let { preloaded[placement] = it } }
    }

    fun loadAd(context: Context, placement: String, listener: HBAdLoadListener<T>) {
        val ad = preloaded.remove(placement)
        if (ad != null) {
            Handler(Looper.getMainLooper()).post { listener.onSucceed(ad) }
            return
        }
        fill(placement) { if (it == null) listener.onFailed("no fill for $placement") else listener.onSucceed(it) }
    }

    private fun fill(placement: String, answer: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            val filled = isAdPlacementEnable(placement) && placement !in HBAdConfigManager.unfilledPlacements
            answer(if (filled) create(placement) else null)
        }, HBAdConfigManager.fillDelayMillis)
    }
}
