/*
 * Shows two lists, sign-in days and daily tasks, each fetched through TaskRequestHelper, parsed
 * from a JSON array with Gson, and refilled in place into a field list before its adapter is
 * notified. Taps on either list decide, by status and by task id or ad type, whether to open
 * another tab, play an ad first, or claim a reward directly. A successful claim writes the new
 * cash and coin totals to UserInfoManager, shows a CustomAlert, and reloads the affected list. The
 * daily task list also reloads on two EventBus events and on resume after a game ad, with EventBus
 * registration spanning onCreateView to onDestroyView.
 */
package com.welvimex.guessmusic.modules.task

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.healthbox.cnadunion.AdPlacementType
import com.healthbox.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.healthbox.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.healthbox.cnframework.analytics.HBAnalytics
import com.welvimex.guessmusic.Constants
import com.welvimex.guessmusic.MainActivity
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.UserInfoManager
import com.welvimex.guessmusic.common.MusicInfoChangedEvent
import com.welvimex.guessmusic.common.OnItemClickListener
import com.welvimex.guessmusic.common.RefreshTaskEvent
import com.welvimex.guessmusic.modules.music.CustomAlert
import com.welvimex.guessmusic.modules.music.CustomAlertType
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.ResultData
import com.welvimex.guessmusic.request.TaskRequestHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

class DailyTaskFragment : Fragment() {
    /**
     * Set in onAttach, where a host other than MainActivity fails the cast.
     */
    private lateinit var activity: MainActivity
    private val signInDataList = ArrayList<SignInData>()
    /**
     * Built with signInDataList, which is cleared and refilled in place rather than replaced, so
     * notifyDataSetChanged shows the new rows.
     */
    private val signInAdapter = SignInAdapter(signInDataList)
    private val dailyTaskDataList = ArrayList<DailyTaskData>()
    private val dailyTaskAdapter = DailyTaskAdapter(dailyTaskDataList)
    /**
     * Set when a game ad is opened from a task, so the next onResume reloads the task list once to
     * pick up the task's new status.
     */
    private var startFromTask = false

    companion object {
        const val TAG = "DailyJobFragment"
    }

    /**
     * Claims a task's reward: with code 0 the response object gives the reward details and new
     * totals, which go to UserInfoManager before the dialog shows, while a nonzero code only shows
     * the server message. The list then reloads so the claimed task's status changes.
     */
    private fun getDailyTaskReward(taskData: DailyTaskData) {
        TaskRequestHelper.getDailyTaskReward(taskData.taskId, taskData.musicPosition, object: BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != 0) {
                    Toast.makeText(activity, resultData.msg, Toast.LENGTH_SHORT).show()
                } else {
                    // The cast assumes a code-0 response carries a JSON object; totalCash is
                    // stored as a string while totalCoins is an int.
                    val result = resultData.data as JSONObject
                    val rewardType = result.optInt("rewardType")
                    val reward = result.optString("reward")
                    val multiple = result.optString("multiple")
                    UserInfoManager.userInfo.totalCash = result.optString("userTotalCash")
                    UserInfoManager.userInfo.totalCoins = result.optInt("userTotalCoins")

                    val dialog = CustomAlert(activity, CustomAlertType.DAILY_TASK, rewardType, reward, multiple = multiple)
                    dialog.ownerActivity = activity
                    activity.showDialog(dialog)

                    requestDailyTaskDataList()
                }
            }
        })
        // Logged as soon as the claim is sent, whatever the response turns out to be.
        HBAnalytics.logEvent(activity, "daily_task_clicked", "daily_task_clicked")
    }

    /**
     * Follows the same flow as getDailyTaskReward for one sign-in day, but reloads the sign-in
     * list and logs no event.
     */
    private fun getSignInReward(day: Int) {
        TaskRequestHelper.getSignInReward(day, object: BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != 0) {
                    Toast.makeText(activity, resultData.msg, Toast.LENGTH_SHORT).show()
                } else {
                    val result = resultData.data as JSONObject
                    val rewardType = result.optInt("rewardType")
                    val reward = result.optString("reward")
                    val multiple = result.optString("multiple")
                    UserInfoManager.userInfo.totalCash = result.optString("userTotalCash")
                    UserInfoManager.userInfo.totalCoins = result.optInt("userTotalCoins")

                    val dialog = CustomAlert(activity, CustomAlertType.SIGN_IN, rewardType, reward, multiple = multiple)
                    dialog.ownerActivity = activity
                    activity.showDialog(dialog)

                    requestSignInDataList()
                }
            }
        })
    }

    private fun requestDailyTaskDataList() {
        TaskRequestHelper.getDailyTaskList(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // A refused list keeps the one shown; an accepted one is a JSON array.
                if (resultData.code != 0) return
                val result = resultData.data as JSONArray
                // Gson parses the array's string form into a typed list; the TypeToken keeps the
                // element type that erasure would otherwise lose.
                val list = Gson().fromJson<List<DailyTaskData>>(result.toString(), object : TypeToken<List<DailyTaskData>>() {}.type)
                dailyTaskDataList.clear()
                // Skip tasks whose id this client doesn't know
                dailyTaskDataList.addAll(list.filter {
                    getTaskId(it.taskId) != TaskId.UNKNOWN
                })
                dailyTaskAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Unlike the task list, every sign-in row returned is kept, with no id filter.
     */
    private fun requestSignInDataList() {
        TaskRequestHelper.getSignTaskList(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != 0) return
                val result = resultData.data as JSONArray
                val list = Gson().fromJson<List<SignInData>>(result.toString(), object : TypeToken<List<SignInData>>() {}.type)
                signInDataList.clear()
                signInDataList.addAll(list)
                signInAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun todoTask(data: DailyTaskData) {
        val taskId = data.taskId
        if (taskId == TaskId.DAILY_GUESS_MUSIC.value) {
            activity.jumpToTab(MainActivity.TAB_MUSIC)
        } else if (taskId == TaskId.WATCH_VIDEO_AD.value) {
            activity.loadRewardVideoAd(TaskId.WATCH_VIDEO_AD.idName, Constants.adPlacementRewardVideo) {
                getDailyTaskReward(data)
            }
        } else if (taskId == TaskId.TUIYA_AD.value) {
            activity.showGameAd()
            // Read by onResume, which reloads the task list when the user comes back.
            startFromTask = true
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered here and unregistered in onDestroyView so registration follows the view's
        // lifetime; EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_daliy_task, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // Stops the adapter's running countdowns so they don't outlive the view.
        dailyTaskAdapter.cancelCountDowns()
    }

    /**
     * Delivered on the main thread; both events only trigger a reload of the task list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MusicInfoChangedEvent) {
        requestDailyTaskDataList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshTaskEvent(event: RefreshTaskEvent) {
        requestDailyTaskDataList()
    }

    override fun onResume() {
        super.onResume()
        if (startFromTask) {
            // Cleared before reloading so that a single game ad leads to a single refresh.
            startFromTask = false
            requestDailyTaskDataList()
        }
        // Logged on every resume, not only the first.
        HBAnalytics.logEvent(activity, "daily_job_fragment", "viewed")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sign-in days scroll horizontally, while the task list below is vertical.
        requireView().findViewById<RecyclerView>(R.id.signInRecyclerView).layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.signInRecyclerView).adapter = signInAdapter

        signInAdapter.listener = object : OnItemClickListener {
            override fun onClick(view: View, position: Int) {
                val data = signInDataList[position]
                // Only rows with status 1 react to taps, and other statuses return before any
                // event is logged.
                if (data.status != 1) {
                    return
                }

                HBAnalytics.logEvent(activity, "sign_clicked", "sign_clicked")

                // The row's adType picks an interstitial or a reward video to show before the
                // claim. If that placement is disabled, the reward is claimed at once, and any
                // other adType does nothing after the analytics event.
                val adType = data.adType
                if (adType == AdPlacementType.INTERSTITIAL.typeId) {
                    if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitial)) {
                        activity.showInterstitialAd(Constants.adPlacementInterstitial, {
                            getSignInReward(data.checkPoint)
                        })
                    } else {
                        getSignInReward(data.checkPoint)
                    }
                } else if (adType == AdPlacementType.REWARD_VIDEO.typeId) {
                    if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
                        // The sign-in video uses the TOP_RED_PACKAGE id name, not WATCH_VIDEO_AD.
                        activity.loadRewardVideoAd(TaskId.TOP_RED_PACKAGE.idName, Constants.adPlacementRewardVideo) {
                            getSignInReward(data.checkPoint)
                        }
                    } else {
                        getSignInReward(data.checkPoint)
                    }
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.dailyTaskRecyclerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.dailyTaskRecyclerView).adapter = dailyTaskAdapter

        dailyTaskAdapter.listener = object : OnItemClickListener {
            override fun onClick(view: View, position: Int) {
                val status = dailyTaskDataList[position].status
                if (status == TaskStatus.TODO.value) {
                    todoTask(dailyTaskDataList[position])
                } else if (status == TaskStatus.CAN_GET.value) {
                    getDailyTaskReward(dailyTaskDataList[position])
                }
            }
        }

        // Both lists load only after the adapters and listeners are set, so arriving rows are
        // already clickable.
        requestSignInDataList()
        requestDailyTaskDataList()
    }
}
