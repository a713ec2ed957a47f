/*
 * Drives the guessing screen: when the view is created it asks MusicRequestHelper for the
 * reward-video frequency, the current question and the top-bar red packages, and each reply
 * updates fields that the nested adapters read. A tapped answer is sent with the seconds spent on
 * it. The reply's dialog then either reloads the question or, through a reward video, doubles the
 * reward or revives the question. Top-bar red packages in the popup are claimed after an
 * interstitial or reward video, chosen by each item's ad type, and each claim reloads the list.
 * Claim and answer replies overwrite the shared totals in UserInfoManager, while EventBus
 * registration and the remote music player last from onCreateView to onDestroyView.
 */
package com.welvimex.guessmusic.modules.music

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.healthbox.cnadunion.adtype.express.HBExpressAdManager
import com.healthbox.cnframework.utils.HBDisplayUtil
import com.welvimex.guessmusic.MainActivity
import com.welvimex.guessmusic.common.AdEnableEvent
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
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * The music tab: the current question with its answers, the music red package, the top-bar red
 * packages in a popup and the bottom express ad. The question music plays only while this tab is
 * resumed and visible.
 */
class MusicFragment : Fragment() {
    companion object {
        const val TAG = "MusicFragment"

        fun log(message: String) {
            Log.d(TAG, message)
        }
    }

    /**
     * One answer option of the current question; its text is shown in a row and sent back
     * unchanged when tapped.
     */
    data class MusicData(val answer: String)

    /**
     * One top-bar red package as parsed by Gson from the server array; taskId is sent when
     * claiming, and adType picks which ad must be shown first.
     */
    data class RedPackageData(val taskId: Int, val adType: Int)

    /**
     * Set in onAttach, so it may only be used from onAttach onward; every reply callback and ad
     * call goes through it.
     */
    internal lateinit var activity: MainActivity
    /**
     * Created in onViewCreated and dismissed both on an item tap and in onDestroyView.
     */
    lateinit var popupWindow: PopupWindow
    val musicDataList = mutableListOf<MusicData>()
    /**
     * Reads musicDataList directly, so callers that change that list must notify this adapter
     * themselves.
     */
    val adapter: RecyclerView.Adapter<*> = MusicAnswerAdapter(this)
    private val redPackageDataList = mutableListOf<RedPackageData>()
    private val redPackageAdapter = RedPackageAdapter(this)
    /**
     * Sent with each answer and with the revive request, so it must match the question on screen.
     */
    var musicId = 0
    var targetOffset = 0
    /**
     * Counts only the times an answer dialog was cancelled; the confirm path leaves it unchanged.
     */
    var musicSelectedCount = 0
    /**
     * Kept at 3 unless the server sends a positive frequency; it is only ever used as a divisor
     * when positive.
     */
    var rewardVideoAdFrequency = 3
    var expressAd: HBExpressAd? = null
    /**
     * Set each time a question is requested, so the answer time measures from the request, not
     * from when the music starts.
     */
    private var questionShownTime = 0L
    /**
     * Non-null only while the red package is shaking; this is what stops a second start from
     * stacking animators.
     */
    private var redPackageAnimator: ObjectAnimator? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be MainActivity; any other host throws ClassCastException here.
        activity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_music, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.answerRecyclerView).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.answerRecyclerView).adapter = adapter

        val popupView = LayoutInflater.from(activity).inflate(R.layout.popup_red_package, null)
        popupView.findViewById<RecyclerView>(R.id.redPackageRecyclerView).layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        popupView.findViewById<RecyclerView>(R.id.redPackageRecyclerView).adapter = redPackageAdapter
        // Passing true makes the popup focusable.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        view.findViewById<View>(R.id.topRedPackageImageView).setOnClickListener {
            popupWindow.showAsDropDown(it)
        }

        MusicRequestHelper.getRewardVideoAdFrequency(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // A reply that is not a JSONObject, or that has no frequency field, yields 0,
                // which the check below rejects.
                val frequency = (resultData.data as? JSONObject)?.optInt("frequency") ?: 0
                if (resultData.code == 0 && frequency > 0) {
                    rewardVideoAdFrequency = frequency
                }
            }
        })
        refreshCurrentMusicInfo()
        refreshTopTenPackage()
        loadExpressAd()
    }

    override fun onResume() {
        super.onResume()
        // A fragment hidden inside its activity is resumed but not visible, so the music stays
        // silent there.
        if (isVisible) {
            MusicHelper.startRemoteMusic()
        }
        HBAnalytics.logEvent(activity, "music_fragment", "viewed")
    }

    override fun onPause() {
        super.onPause()
        // Pauses whether or not the music was started, so leaving the screen always silences it.
        MusicHelper.pauseRemoteMusic()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // Dismissing here keeps the popup window from outliving the view it drops down from.
        popupWindow.dismiss()
        // Cancels the endless animator, which would otherwise keep running on the old view.
        stopMusicRedPackageAnim()
        expressAd?.release()
        MusicHelper.releaseRemoteMusic()
    }

    /**
     * Ads turned on after the tab was created bring the bottom ad.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AdEnableEvent) {
        loadExpressAd()
    }

    private fun loadExpressAd() {
        // Nothing is requested while the placement is disabled; an AdEnableEvent later retries
        // through the same check.
        if (HBExpressAdManager.isAdPlacementEnable(Constants.adPlacementMusicBottomExpress)) {
            HBExpressAdManager.loadAd(activity, Constants.adPlacementMusicBottomExpress, MusicFragmentExpressAdListener(this))
        }
    }

    fun refreshCurrentMusicInfo() {
        // Restarts the answer timer that AnswerClickListener reads.
        questionShownTime = System.currentTimeMillis()
        MusicRequestHelper.getCurrentMusicInfo(RefreshCurrentMusicInfoCallback(this))
    }

    /**
     * The top bar shows its red package only while the server has some left.
     */
    fun refreshTopTenPackage() {
        MusicRequestHelper.getTopTenRedPackage(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // A failed reply leaves the previous list and icon as they were.
                if (resultData.code != 0) return
                val list = Gson().fromJson<List<RedPackageData>>(
                    (resultData.data as JSONArray).toString(),
                    object : TypeToken<List<RedPackageData>>() {}.type
                )
                // The list is replaced, not merged, so a claimed package drops out once the server
                // stops returning it.
                redPackageDataList.clear()
                redPackageDataList.addAll(list)
                redPackageAdapter.notifyDataSetChanged()
                view?.findViewById<View>(R.id.topRedPackageImageView)?.visibility =
                    if (list.isEmpty()) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * Claims the music red package; the server's totals replace the stored ones.
     */
    fun getRedPackage() {
        MusicRequestHelper.fetchRedPackage(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // On failure the server's msg is shown, and the question is not reloaded.
                if (resultData.code != 0) {
                    Toast.makeText(activity, resultData.msg, Toast.LENGTH_SHORT).show()
                    return
                }
                val data = resultData.data as JSONObject
                UserInfoManager.userInfo.totalCash = data.optString("userTotalCash")
                UserInfoManager.userInfo.totalCoins = data.optInt("userTotalCoins")
                // The dialog gets the server's reward type, amount and multiple as strings or
                // ints, as the server sent them.
                activity.showDialog(CustomAlert(activity, CustomAlertType.GET_RED_PACKAGE, data.optInt("rewardType"), data.optString("reward"), multiple = data.optString("multiple")))
                // Loads the next question after the claim.
                refreshCurrentMusicInfo()
            }
        })
    }

    /**
     * A coin (rewardType 1) or cash icon rises and fades out, with the reward sound.
     */
    fun startGetRewardAnim(rewardType: Int) {
        // The sound plays even when the view is already gone and the icon cannot be shown.
        MusicHelper.startRewardGotMusic(activity)
        val imageView = view?.findViewById<ImageView>(R.id.rewardAnimImageView) ?: return
        imageView.setImageResource(if (rewardType == 1) R.drawable.ic_me_coins else R.drawable.ic_money)
        imageView.visibility = View.VISIBLE
        // For example, on a 3x screen dp2Px(80) gives 240 px, so the icon rises 240 px while
        // fading to transparent over 800 ms.
        imageView.animate().translationY(-HBDisplayUtil.dp2Px(activity, 80f)).alpha(0f).setDuration(800).withEndAction {
            imageView.visibility = View.GONE
            // Resetting position and alpha after the run lets the next call start from the resting
            // state.
            imageView.translationY = 0f
            imageView.alpha = 1f
        }.start()
    }

    fun startMusicRedPackageAnim() {
        // A second call while shaking does nothing, so there is at most one animator.
        if (redPackageAnimator != null) return
        // requireView throws if the view is gone, so this may only be called while the view
        // exists.
        redPackageAnimator = ObjectAnimator.ofFloat(requireView().findViewById(R.id.musicRedPackage), "rotation", -10f, 10f).apply {
            repeatCount = ValueAnimator.INFINITE
            // Swings from -10° to +10° in 300 ms, then back, without end, giving a 600 ms
            // back-and-forth cycle.
            repeatMode = ValueAnimator.REVERSE
            duration = 300
            start()
        }
    }

    fun stopMusicRedPackageAnim() {
        redPackageAnimator?.cancel()
        redPackageAnimator = null
        // Cancelling leaves the angle wherever the swing stopped, so it is set back to level.
        view?.findViewById<View>(R.id.musicRedPackage)?.rotation = 0f
    }

    private class RedPackageAdapter(val fragment: MusicFragment) : RecyclerView.Adapter<RedPackageAdapter.ViewHolder>() {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun getItemCount(): Int = fragment.redPackageDataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_red_package, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The listener holds the item bound now; rebinding the row after a list refresh swaps
            // in the new item.
            holder.itemView.setOnClickListener(RedPackageClickListener(fragment.redPackageDataList[position]))
        }
        private inner class RedPackageClickListener(val redPackageData: RedPackageData) : View.OnClickListener {
            override fun onClick(v: View) {
                // The popup closes before any ad is shown, so the ad is not covered by it.
                fragment.popupWindow.dismiss()
                val adType = redPackageData.adType
                // When the placement is enabled the claim runs only in the ad's callback; when it
                // is disabled the claim is made at once. An adType matching neither branch claims
                // nothing.
                if (adType == AdPlacementType.INTERSTITIAL.typeId) {
                    if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitial)) {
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
                // Logged for every tap, whichever branch ran.
                HBAnalytics.logEvent(fragment.activity, "get_top_red_package", "get_top_red_package")
            }
        }

        /**
         * Holds the adapter instead of the fragment, reaching the fragment and activity through
         * adapter.fragment.
         */
        private class FetchTopBarRedPackageCallback(val adapter: RedPackageAdapter) : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != 0) {
                    Toast.makeText(adapter.fragment.activity, resultData.msg, Toast.LENGTH_SHORT).show()
                    return
                }
                val data = resultData.data as JSONObject
                val rewardType = data.optInt("rewardType")
                val multiple = data.optString("multiple")
                val reward = data.optString("reward")
                UserInfoManager.userInfo.totalCash = data.optString("userTotalCash")
                UserInfoManager.userInfo.totalCoins = data.optInt("userTotalCoins")
                adapter.fragment.activity.showDialog(CustomAlert(adapter.fragment.activity, CustomAlertType.GET_RED_PACKAGE, rewardType, reward, multiple = multiple))
                // Reloading the list hides the top icon once the server returns an empty array.
                adapter.fragment.refreshTopTenPackage()
            }
        }

        fun fetchTopBarRedPackage(taskId: Int) {
            MusicRequestHelper.fetchTopBarRedPackage(taskId, FetchTopBarRedPackageCallback(this))
        }
    }

    /**
     * Each event is logged twice, once under the ad vendor's name and once under the plain "ad"
     * name, both with the music-bottom placement.
     */
    class ExpressAdListener(val callback: MusicFragmentExpressAdListener, val ad: HBExpressAd) : HBExpressAdListener {
        override fun onAdClicked() {
            HBAnalytics.logEvent(callback.fragment.activity, "ad_" + ad.adInfo.adVendorTypeName, Constants.adPlacementMusicBottomExpress, "clicked")
            HBAnalytics.logEvent(callback.fragment.activity, "ad", Constants.adPlacementMusicBottomExpress, "clicked")
        }

        override fun onAdFailed(message: String) {
            // A failed ad hides its container so the bottom of the screen holds no empty frame.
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

    private class MusicAnswerAdapter(val fragment: MusicFragment) : RecyclerView.Adapter<MusicAnswerAdapter.ViewHolder>() {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val answerTextView: TextView = itemView.findViewById(R.id.answerTextView)
        }

        override fun getItemCount(): Int = fragment.musicDataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_music_answer, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.answerTextView.text = fragment.musicDataList[position].answer
            // The listener keeps the position, and onClick reads the answer from the list at tap
            // time.
            holder.itemView.setOnClickListener(AnswerClickListener(this, position))
        }

        /**
         * Doubles a right answer's reward or revives a wrong one, after the reward video when its
         * placement is enabled.
         */
        fun guessMusicAction(isRight: Int) {
            // GuessMusicAction is passed as a plain function, so loadRewardVideoAd can run it like
            // a lambda.
            fragment.activity.loadRewardVideoAd("guess_music", Constants.adPlacementRewardVideo, GuessMusicAction(this, isRight))
        }

        /**
         * Sends the tapped answer with the seconds since the question was loaded.
         */
        private class AnswerClickListener(val adapter: MusicAnswerAdapter, private val position: Int) : View.OnClickListener {
            override fun onClick(view: View) {
                val fragment = adapter.fragment
                // Whole seconds, truncated: a tap 7,900 ms after the question was requested sends
                // 7.
                val time = ((System.currentTimeMillis() - fragment.questionShownTime) / 1000).toInt()
                MusicRequestHelper.commitMusicAnswer(fragment.musicId, fragment.musicDataList[position].answer, position, time, CommitAnswerCallback(this))
            }
        }

        /**
         * Holds isRight as the server sent it, where 1 means right; any other value takes the
         * revive branch.
         */
        private class GuessMusicAction(
                private val adapter: MusicAnswerAdapter,
                private val isRight: Int
        ) : Function0<Unit> {
            override fun invoke() {
                if (isRight == 1) {
                    // A right answer asks for a double reward; the server picks the new reward and
                    // type.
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
                            // The reward icon animation runs only when the user confirms the
                            // double-reward dialog.
                            alert.setConfirmLayoutClickedListener {
                                adapter.fragment.startGetRewardAnim(rewardType)
                            }
                            adapter.fragment.activity.showDialog(alert)
                            adapter.fragment.refreshCurrentMusicInfo()
                        }
                    })
                } else {
                    // A wrong answer asks the server to reset this question by musicId.
                    MusicRequestHelper.resetErrorMusic(adapter.fragment.musicId, object : BaseCallback() {
                        override fun onResponseSucceed(resultData: ResultData) {
                            if (resultData.code == 0) {
                                // The toast shows only on success.
                                Toast.makeText(adapter.fragment.activity, "复活成功，继续猜歌吧~", Toast.LENGTH_LONG).show()
                            }
                            // The question is reloaded whether the reset worked or not.
                            adapter.fragment.refreshCurrentMusicInfo()
                        }
                    })
                }
            }
        }

        private class CommitAnswerCallback(private val listener: AnswerClickListener) : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != 0) {
                    Toast.makeText(listener.adapter.fragment.activity, resultData.msg, Toast.LENGTH_SHORT).show()
                    return
                }
                val data = resultData.data as JSONObject
                val nextMusicUrl = data.optString("nextMusicUrl")
                // The next track is loaded now and paused at once, so it does not play under the
                // result dialog.
                MusicHelper.updateRemoteMusic(listener.adapter.fragment.activity, nextMusicUrl)
                MusicHelper.pauseRemoteMusic()
                val result = data.optInt("isRight")
                if (result == 1) {
                    // Only a right answer posts MusicInfoChangedEvent.
                    EventBus.getDefault().post(MusicInfoChangedEvent())
                    HBAnalytics.logEvent(listener.adapter.fragment.activity, "music_selected", "music_selected", "right")
                } else {
                    HBAnalytics.logEvent(listener.adapter.fragment.activity, "music_selected", "music_selected", "wrong")
                }
                val rewardType = data.optInt("rewardType")
                val reward = data.optString("reward")
                UserInfoManager.userInfo.totalCash = data.optString("userTotalCash")
                UserInfoManager.userInfo.totalCoins = data.optInt("userTotalCoins")
                val multiple = data.optString("multiple")
                // targetOffset is passed to the dialog as the fragment holds it when the reply
                // arrives.
                val alert = CustomAlert(listener.adapter.fragment.activity, CustomAlertType.GUESS_MUSIC, rewardType, reward, result, listener.adapter.fragment.targetOffset, multiple = multiple)
                alert.setCancelTextViewClickedListener {
                    listener.adapter.fragment.apply {
                        // 选择次数达到激励视频频率且广告位可用时，走 guessMusicAction
                        if (musicSelectedCount != 0 && musicSelectedCount % rewardVideoAdFrequency == 0 && HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                            listener.adapter.guessMusicAction(result)
                        } else {
                            // Without the ad, a right answer only gets the icon animation, and the
                            // question reloads either way.
                            if (result == 1) {
                                startGetRewardAnim(rewardType)
                            }
                            refreshCurrentMusicInfo()
                        }
                        // The count rises after the check, so the check sees how many cancels came
                        // before this one.
                        musicSelectedCount++
                    }
                }
                alert.setConfirmLayoutClickedListener {
                    // Confirm always takes the reward-video path, doubling a right answer or
                    // reviving a wrong one, and leaves the count unchanged.
                    listener.adapter.guessMusicAction(result)
                }
                alert.ownerActivity = listener.adapter.fragment.activity
                listener.adapter.fragment.activity.showDialog(alert)
            }
        }
    }
}
