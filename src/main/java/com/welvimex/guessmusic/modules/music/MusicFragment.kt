package com.welvimex.guessmusic.modules.music

import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.healthbox.cnadunion.AdPlacementType
import com.healthbox.cnadunion.adtype.express.HBExpressAd
import com.healthbox.cnadunion.adtype.express.HBExpressAdListener
import com.healthbox.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.healthbox.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.healthbox.cnframework.analytics.HBAnalytics
import com.welvimex.guessmusic.Constants
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.UserInfoManager
import com.welvimex.guessmusic.common.MusicInfoChangedEvent
import com.welvimex.guessmusic.modules.task.TaskId
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.MusicRequestHelper
import com.welvimex.guessmusic.request.ResultData
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class MusicFragment {

    private class RedPackageAdapter(val fragment: MusicFragment) {
        private inner class RedPackageClickListener(val redPackageData: RedPackageData) : View.OnClickListener {
            override fun onClick(v: View) {
                // The popup is dismissed first so it is not left open behind the ad or the reward
                // dialog.
                fragment.popupWindow.dismiss()
                val adType = redPackageData.adType
                // When the ad placement is disabled, the red package is fetched directly; any
                // other ad type fetches nothing, though the event below is still logged.
                if (adType == AdPlacementType.INTERSTITIAL.typeId) {
                    if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitial)) {
                        // The fetch runs in the ad's completion callback, so the reward is
                        // requested only after the interstitial closes.
                        fragment.activity.showInterstitialAd(Constants.adPlacementInterstitial, {
                            fetchTopBarRedPackage(redPackageData.taskId)
                        })
                    } else {
                        fetchTopBarRedPackage(redPackageData.taskId)
                    }
                } else if (adType == AdPlacementType.REWARD_VIDEO.typeId) {
                    if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                        fragment.activity.loadRewardVideoAd(TaskId.TOP_RED_PACKAGE.idName, Constants.adPlacementRewardVideo) {
                            fetchTopBarRedPackage(redPackageData.taskId)
                        }
                    } else {
                        fetchTopBarRedPackage(redPackageData.taskId)
                    }
                }
                // Logged when the button is tapped, before any ad finishes or the reward arrives,
                // so it counts taps rather than rewards granted.
                HBAnalytics.logEvent(fragment.activity, "get_top_red_package", "get_top_red_package")
            }
        }

        private class FetchTopBarRedPackageCallback(val adapter: RedPackageAdapter) : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // A non-zero code means the server refused; its message is shown and the stored
                // totals stay as they were.
                if (resultData.code != 0) {
                    Toast.makeText(adapter.fragment.activity, resultData.msg, Toast.LENGTH_SHORT).show()
                    return
                }
                val data = resultData.data as JSONObject
                val rewardType = data.optInt("rewardType")
                val multiple = data.optString("multiple")
                val reward = data.optString("reward")
                // The totals come from the server response and overwrite the local values rather
                // than adding the reward to them.
                UserInfoManager.getUserInfo().totalCash = data.optString("userTotalCash")
                UserInfoManager.getUserInfo().totalCoins = data.optInt("userTotalCoins")
                adapter.fragment.activity.showDialog(CustomAlert(adapter.fragment.activity, CustomAlertType.GET_RED_PACKAGE, rewardType, reward, multiple = multiple))
                // Refreshed after the dialog is queued so the claimed package leaves the top bar.
                adapter.fragment.refreshTopTenPackage()
            }
        }

        fun fetchTopBarRedPackage(taskId: Int) {
            MusicRequestHelper.getMusicTopBarRedPackage(taskId, FetchTopBarRedPackageCallback(this))
        }
    }

    /**
     * Every event is logged twice: once under the vendor-specific name and once under the shared
     * "ad" name, so totals can be read for each vendor and overall.
     */
    private class ExpressAdListener(val callback: LoadExpressAdCallback, val ad: HBExpressAd) : HBExpressAdListener {
        override fun onAdClicked() {
            HBAnalytics.logEvent(callback.fragment.activity, "ad_" + ad.adInfo.adVendorTypeName, Constants.adPlacementMusicBottomExpress, "clicked")
            HBAnalytics.logEvent(callback.fragment.activity, "ad", Constants.adPlacementMusicBottomExpress, "clicked")
        }

        override fun onAdFailed(message: String) {
            // The view may already be destroyed when the failure arrives, so the null checks skip
            // hiding the container instead of crashing.
            callback.fragment.view?.findViewById<FrameLayout>(R.id.container)?.let {
                it.visibility = View.GONE
            }
            HBAnalytics.logEvent(callback.fragment.activity, "ad_" + ad.adInfo.adVendorTypeName, Constants.adPlacementMusicBottomExpress, "failed")
            HBAnalytics.logEvent(callback.fragment.activity, "ad", Constants.adPlacementMusicBottomExpress, "failed")
        }

        override fun onAdViewed() {
            HBAnalytics.logEvent(callback.fragment.activity, "ad_" + ad.adInfo.adVendorTypeName, Constants.adPlacementMusicBottomExpress, "viewed")
            HBAnalytics.logEvent(callback.fragment.activity, "ad", Constants.adPlacementMusicBottomExpress, "viewed")
        }
    }

    private class MusicAnswerAdapter(val fragment: MusicFragment) {
        private class GuessMusicAction(
                private val adapter: MusicAnswerAdapter,
                private val isRight: Int
        ) : Function0<Unit> {
            override fun invoke() {
                // A result of 1 asks the server to double the reward; any other value is treated
                // as wrong and the current track is revived.
                if (isRight == 1) {
                    MusicRequestHelper.doubleReward(object : BaseCallback() {
                        override fun onResponseSucceed(resultData: ResultData) {
                            if (resultData.code != 0) {
                                Toast.makeText(adapter.fragment.activity, resultData.msg, Toast.LENGTH_SHORT).show()
                                return
                            }
                            val data = resultData.data as JSONObject
                            val rewardType = data.optInt("rewardType")
                            val reward = data.optString("reward")
                            val alert = CustomAlert(adapter.fragment.activity, CustomAlertType.DOUBLE_REWARD, rewardType, reward)
                            alert.ownerActivity = adapter.fragment.activity
                            alert.setConfirmLayoutClickedListener {
                                // The reward animation waits until the double-reward dialog is
                                // confirmed, so it never runs under the open dialog.
                                adapter.fragment.startGetRewardAnim(rewardType)
                            }
                            adapter.fragment.activity.showDialog(alert)
                            adapter.fragment.refreshCurrentMusicInfo()
                        }
                    })
                } else {
                    MusicRequestHelper.resetErrorMusic(adapter.fragment.musicId, object : BaseCallback() {
                        override fun onResponseSucceed(resultData: ResultData) {
                            // A failed revive shows no message, but the music info is still
                            // refreshed so the screen matches the server's state.
                            if (resultData.code == 0) {
                                Toast.makeText(adapter.fragment.activity, "复活成功，继续猜歌吧~", Toast.LENGTH_LONG).show()
                            }
                            adapter.fragment.refreshCurrentMusicInfo()
                        }
                    })
                }
            }
        }

        private class BindCallback(private val listener: BindListener) : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // On a server error no music is loaded, no totals change and no alert appears;
                // only the message is shown.
                if (resultData.code != 0) {
                    Toast.makeText(listener.adapter.fragment.activity, resultData.msg, Toast.LENGTH_SHORT).show()
                    return
                }
                val data = resultData.data as JSONObject
                val nextMusicUrl = data.optString("nextMusicUrl")
                MusicHelper.updateRemoteMusic(listener.adapter.fragment.activity, nextMusicUrl)
                // The next track URL is loaded and then paused at once, so nothing plays while the
                // result dialog is shown.
                MusicHelper.pauseRemoteMusic()
                val result = data.optInt("isRight")
                // Only a right answer posts MusicInfoChangedEvent; a wrong one relies on the later
                // refresh or revive call to update the screen.
                if (result == 1) {
                    EventBus.getDefault().post(MusicInfoChangedEvent())
                    HBAnalytics.logEvent(listener.adapter.fragment.activity, "music_selected", "music_selected", "right")
                } else {
                    HBAnalytics.logEvent(listener.adapter.fragment.activity, "music_selected", "music_selected", "wrong")
                }
                val rewardType = data.optInt("rewardType")
                val reward = data.optString("reward")
                UserInfoManager.getUserInfo().totalCash = data.optString("userTotalCash")
                UserInfoManager.getUserInfo().totalCoins = data.optInt("userTotalCoins")
                val multiple = data.optString("multiple")
                // The same result code drives the alert text, the ad-path choice and the reward
                // animation, so it is passed through unchanged rather than re-read.
                val alert = CustomAlert(listener.adapter.fragment.activity, CustomAlertType.GUESS_MUSIC, rewardType, reward, result, listener.adapter.fragment.targetOffset, multiple = multiple)
                alert.setCancelTextViewClickedListener {
                    listener.adapter.fragment.apply {
                        // 选择次数达到激励视频频率且广告位可用时，走 guessMusicAction
                        if (musicSelectedCount != 0 && musicSelectedCount % rewardVideoAdFrequency == 0 && HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                            listener.adapter.guessMusicAction(result)
                        } else {
                            if (result == 1) {
                                startGetRewardAnim(rewardType)
                            }
                            refreshCurrentMusicInfo()
                        }
                        // Incremented after the check so the current dismissal is judged against
                        // the count of earlier ones.
                        musicSelectedCount++
                    }
                }
                alert.setConfirmLayoutClickedListener {
                    listener.adapter.guessMusicAction(result)
                }
                alert.ownerActivity = listener.adapter.fragment.activity
                listener.adapter.fragment.activity.showDialog(alert)
            }
        }
    }
}
