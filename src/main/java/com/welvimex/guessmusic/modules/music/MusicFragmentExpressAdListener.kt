/*
 * Handles the result of loading the express ad for the music screen's bottom slot. A failure is
 * logged and recorded as an "ad_failed" analytics event for that placement. A success shows the
 * container and clears the ad container. It then releases the fragment's previous ad, stores the
 * new one and shows it through MusicFragment.ExpressAdListener.
 */
package com.welvimex.guessmusic.modules.music

import android.view.View
import android.widget.FrameLayout
import com.healthbox.cnadunion.adtype.HBAdLoadListener
import com.healthbox.cnadunion.adtype.express.HBExpressAd
import com.healthbox.cnframework.analytics.HBAnalytics
import com.welvimex.guessmusic.Constants
import com.welvimex.guessmusic.R

class MusicFragmentExpressAdListener(val fragment: MusicFragment) : HBAdLoadListener<HBExpressAd> {

    override fun onFailed(message: String) {

        MusicFragment.log("message $message")

        HBAnalytics.logEvent(
            fragment.activity,
            "ad",
            Constants.adPlacementMusicBottomExpress,
            "ad_failed"
        )

    }

    override fun onSucceed(ad: HBExpressAd) {

        // requireView() throws if the fragment has no view. A layout without adContainer stops
        // here, before the old ad is touched.
        if (fragment.requireView().findViewById<FrameLayout>(R.id.adContainer) == null) return

        fragment.requireView().findViewById<FrameLayout>(R.id.container)?.visibility = View.VISIBLE

        fragment.requireView().findViewById<FrameLayout>(R.id.adContainer)?.removeAllViews()

        // The previous ad is released before it is replaced, so the fragment holds one ad at a
        // time.
        fragment.expressAd?.release()

        fragment.expressAd = ad

        fragment.expressAd?.show(
            fragment.requireView().findViewById<FrameLayout>(R.id.adContainer),
            MusicFragment.ExpressAdListener(this, ad),
            fragment.activity
        )


    }
}
