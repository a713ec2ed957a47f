/*
 * Click handler for the red-package icon once it can be claimed. It calls the fragment's
 * getRedPackage directly or after a reward video, and logs the claim.
 */
package com.welvimex.guessmusic.modules.music

import android.view.View
import com.healthbox.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.healthbox.cnframework.analytics.HBAnalytics
import com.welvimex.guessmusic.Constants
import com.welvimex.guessmusic.modules.task.TaskId

class RedPackageRewardClickListener(private val callback: RefreshCurrentMusicInfoCallback) : View.OnClickListener {

    override fun onClick(view: View) {

        // When the reward-video placement is enabled, getRedPackage runs only inside the callback
        // passed to loadRewardVideoAd. Otherwise it runs at once.
        if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
            callback.fragment.activity.loadRewardVideoAd(
                TaskId.MUSIC_RED_PACKAGE.idName,
                Constants.adPlacementRewardVideo
            ) {
                callback.fragment.getRedPackage()
            }
        } else {
            callback.fragment.getRedPackage()
        }

        // Logged on every click in either branch, before any ad result arrives.
        HBAnalytics.logEvent(callback.fragment.activity, "get_music_red_package", "get_music_red_package")
    }
}
