/*
 * Drives the profile page: coin and cash totals, the exchange rate text, a daily sign-in card and
 * a grid of withdrawal options. refreshView fills the labels from UserInfoManager and starts two
 * network requests, whose callbacks later redraw the sign-in card and the withdrawal list.
 * EventBus registration is paired with the view's lifetime. A user-info event reruns the full
 * refresh, while a coin or cash event updates one label and refetches the card. The withdrawal
 * list is held here and shared with the adapter, which supplies the option the withdraw button
 * sends.
 */
package com.welvimex.guessmusic.modules.me

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.healthbox.cnadunion.adtype.express.HBExpressAd
import com.healthbox.cnframework.HBApplication
import com.healthbox.cnframework.analytics.HBAnalytics
import com.healthbox.cnframework.utils.HBDisplayUtil
import com.welvimex.guessmusic.MainActivity
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.UserInfoManager
import com.welvimex.guessmusic.common.SingleTopIntent
import com.welvimex.guessmusic.common.UserCashChangedEvent
import com.welvimex.guessmusic.common.UserCoinsChangedEvent
import com.welvimex.guessmusic.common.UserInfoChangedEvent
import com.welvimex.guessmusic.common.view.SimpleAlert
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.ResultData
import com.welvimex.guessmusic.request.TaskRequestHelper
import com.welvimex.guessmusic.request.WithdrawRequestHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Must be hosted by MainActivity, because onAttach casts the context to it. Most methods call
 * requireView, so they are only valid while the fragment's view exists.
 */
class MeFragment : Fragment() {
    companion object {
        var TAG = "MeFragment"
    }

    /**
     * Set in onAttach by casting the host context, so a host other than MainActivity throws
     * ClassCastException there. It is internal so code outside this class that holds the fragment
     * can reach the activity.
     */
    internal lateinit var activity: MainActivity
    private var expressAd: HBExpressAd? = null

    /**
     * The adapter holds this same list instance, so updates must clear and refill it in place and
     * then notify the adapter. Assigning a new list would leave the adapter showing stale rows.
     */
    private val withdrawDataList: MutableList<WithdrawData> = ArrayList()
    private val withdrawAdapter: WithdrawAdapter = WithdrawAdapter(withdrawDataList)

    /**
     * Disables the withdraw button while a request is in flight and restores it afterwards. It
     * calls requireView, so async callers wrap it in view?.let to avoid throwing after the view is
     * destroyed.
     */
    private fun changeWithdrawButtonStatues(enable: Boolean) {
        if (enable) {
            requireView().findViewById<TextView>(R.id.withdrawTextView).isClickable = true
            requireView().findViewById<TextView>(R.id.withdrawTextView).isEnabled = true
            requireView().findViewById<TextView>(R.id.withdrawTextView).text = "提现"
        } else {
            requireView().findViewById<TextView>(R.id.withdrawTextView).isClickable = false
            requireView().findViewById<TextView>(R.id.withdrawTextView).isEnabled = false
            requireView().findViewById<TextView>(R.id.withdrawTextView).text = "提现中"
        }
    }

    /**
     * Starts the sign-in card and withdrawal list requests first; their responses redraw those
     * parts later. Meanwhile the rest of the page is filled synchronously from the cached
     * UserInfoManager.userInfo.
     */
    private fun refreshView() {
        // 设置签到卡片状态
        requestSignCardInfo()
        requestWithdrawInfo()

        // 设置金币兑换参数
        requireView().findViewById<TextView>(R.id.coinsExchangeTextView).text =
            "${UserInfoManager.userInfo.coinsToMoneyExchangeRate}金币=1元"

        // findViewById returns null when the layout lacks the id, and ?.let then skips the
        // assignment instead of crashing.
        requireView().findViewById<TextView>(R.id.coinsTextView)?.let {
            it.text = UserInfoManager.userInfo.totalCoins.toString()
        }

        requireView().findViewById<TextView>(R.id.moneyTextView)?.let {
            it.text = UserInfoManager.userInfo.totalCash
        }

        requireView().findViewById<TextView>(R.id.title1TextView)?.let {
            it.text = UserInfoManager.userInfo.title1
        }
        requireView().findViewById<TextView>(R.id.title2TextView)?.let {
            it.text = UserInfoManager.userInfo.title2
        }
        requireView().findViewById<TextView>(R.id.desc1TextView)?.let {
            // Turns the two-character sequence backslash-n in the stored text into real line
            // breaks. For example, the text a\nb is shown as "a" and "b" on two lines.
            it.text = UserInfoManager.userInfo.description1.replace("\\n", "\n")
        }
        requireView().findViewById<TextView>(R.id.desc2TextView)?.let {
            it.text = UserInfoManager.userInfo.description2.replace("\\n", "\n")
        }

        // 设置用户 UI
        if (UserInfoManager.isLogin) {
            // 图片圆角
            val userLogoRadius = HBDisplayUtil.dp2Px(activity, 29f).toInt()

            val options = RequestOptions.bitmapTransform(RoundedCorners(userLogoRadius))

            // Loads the avatar URL with rounded corners. It falls back to the default logo if
            // loading fails, and caches both the source and the transformed image on disk.
            Glide.with(activity).load(UserInfoManager.userInfo.avatar).apply(options)
                .error(R.drawable.ic_user_logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(requireView().findViewById<ImageView>(R.id.userLogo))

            requireView().findViewById<TextView>(R.id.inviteCodeTextView)?.let {
                it.text = "ID：${UserInfoManager.userInfo.invitationCode}"
            }
            requireView().findViewById<TextView>(R.id.userNameTextView)?.let {
                it.text = UserInfoManager.userInfo.nickName
            }
            requireView().findViewById<ImageView>(R.id.settingImageView).visibility = View.VISIBLE
        } else {
            // Logged-out state: the default logo, placeholder texts, and the settings icon removed
            // from the layout.
            requireView().findViewById<ImageView>(R.id.userLogo)?.let {
                it.setImageResource(R.drawable.ic_user_logo)
            }
            requireView().findViewById<TextView>(R.id.inviteCodeTextView)?.let {
                it.text = "轻松猜歌 快乐赚钱"
            }
            requireView().findViewById<TextView>(R.id.userNameTextView)?.let {
                it.text = "点击登录"
            }
            requireView().findViewById<ImageView>(R.id.settingImageView).visibility = View.GONE
        }
    }

    /**
     * Shows the sign-in card only to logged-in users and fills it from the server's answer. It is
     * called from refreshView, from the coin and cash events, and again after a successful
     * sign-in, so each call replaces the button's text, colours and click listener.
     */
    fun requestSignCardInfo() {
        if (UserInfoManager.isLogin) {
            requireView().findViewById<ConstraintLayout>(R.id.withdrawTaskLayout).visibility =
                View.VISIBLE

            TaskRequestHelper.getSignCardInfo(object : BaseCallback() {
                override fun onResponseSucceed(resultData: ResultData) {
                    // A card that arrives after the view is gone has nothing to draw on.
                    if (view == null) return
                    // 解析数据
                    val jsonObject = resultData.data as JSONObject
                    // 任务标题
                    val title = jsonObject.optString("title")
                    // 任务描述
                    val desc = jsonObject.optString("desc")
                    // 完成数量
                    val currentSuccessNum = jsonObject.optInt("currentSuccessNum")
                    // 目标数量
                    val targetSuccessNum = jsonObject.optInt("targetSuccessNum")
                    // 任务状态
                    val status = jsonObject.optInt("status")

                    // 设置视图
                    requireView().findViewById<TextView>(R.id.withdrawTaskTitle)?.let {
                        it.text = title
                    }
                    requireView().findViewById<TextView>(R.id.withdrawTaskDesc)?.let {
                        it.text = desc
                    }

                    // Counts how many more correct songs are needed. For example, a target of 5
                    // with 3 done leaves 2.
                    val remain = targetSuccessNum - currentSuccessNum
                    // With target 5 and remaining 2, the text is 当天猜对5首歌即可签到，还差2首. The first span
                    // covers index 4 up to but not including 5, so only the target digit "5" is
                    // coloured.
                    val progressDesc = SpannableString("当天猜对${targetSuccessNum}首歌即可签到，还差${remain}首")
                    progressDesc.setSpan(
                        ForegroundColorSpan(Color.parseColor("#C12C02")), 4,
                        "当天猜对$targetSuccessNum".length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // In the same example, the second span runs from index 14 (the length of the
                    // text through 还差) to 16 - 1 = 15. This colours only the remaining count "2"
                    // and leaves the final 首 plain.
                    progressDesc.setSpan(
                        ForegroundColorSpan(Color.parseColor("#C12C02")),
                        "当天猜对${targetSuccessNum}首歌即可签到，还差".length,
                        "当天猜对${targetSuccessNum}首歌即可签到，还差${remain}首".length - 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    requireView().findViewById<TextView>(R.id.withdrawTaskProgressDesc)?.let {
                        it.text = progressDesc
                    }

                    // Progress is a percentage of the target; for example, 3 of 5 gives 60. With a
                    // target of 0 the float division yields NaN (0/0, which becomes 0) or Infinity
                    // (which becomes Int.MAX_VALUE). ProgressBar clamps the latter to its maximum.
                    requireView().findViewById<ProgressBar>(R.id.withdrawTaskProgressBar)
                        .setProgress(((currentSuccessNum.toFloat() / targetSuccessNum) * 100).toInt())

                    // Status 0 shows the progress views and a prompt dialog, 1 enables the sign-in
                    // request, and 2 shows the already-signed state. Any other value leaves the
                    // button as it was.
                    when (status) {
                        // The button still reads 立即签到 but only opens a prompt dialog. The card
                        // uses 6dp bottom padding here, while statuses 1 and 2 use 12dp.
                        0 -> {
                            requireView().findViewById<TextView>(R.id.withdrawTaskProgressDesc).visibility = View.VISIBLE
                            requireView().findViewById<ProgressBar>(R.id.withdrawTaskProgressBar).visibility = View.VISIBLE
                            // 按钮为灰色
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.text = "立即签到"
                            }
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.setTextColor(
                                    HBApplication.context.resources.getColor(
                                        R.color.text_color_333333
                                    )
                                )
                            }
                            // 透明背景加边框
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.setBackgroundResource(R.drawable.shape_arc_rect_stroke_orange_6dp)
                            }
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                // The dialog text uses the targetSuccessNum captured from this
                                // response, so it stays as it was until the card is fetched again.
                                it.setOnClickListener {
                                    // 弹出对话框
                                    val alert = SimpleAlert(
                                        activity,
                                        "当天猜对${targetSuccessNum}首歌，即可签到",
                                        "去完成"
                                    )
                                    activity.showDialog(alert)
                                }
                            }
                            requireView().findViewById<ConstraintLayout>(R.id.withdrawTaskLayout)?.let {
                                it.setPadding(0,0,0, HBDisplayUtil.dp2Px(HBApplication.context, 6f).toInt())
                            }
                        }
                        // The progress views are hidden because the target has been reached. A
                        // click now sends the sign-in request.
                        1 -> {
                            // 进度条隐藏
                            requireView().findViewById<TextView>(R.id.withdrawTaskProgressDesc)
                                .visibility = View.GONE
                            requireView().findViewById<ProgressBar>(R.id.withdrawTaskProgressBar).visibility =
                                View.GONE
                            // 按钮变色
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.text = "立即签到"
                            }
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.setTextColor(
                                    HBApplication.context.resources.getColor(
                                        R.color.text_color_333333
                                    )
                                )
                            }
                            // 透明背景加边框
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.setBackgroundResource(R.drawable.shape_arc_rect_stroke_orange_6dp)
                            }
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.setOnClickListener {
                                    // Each tap sends a request; nothing here blocks repeated taps
                                    // while one is pending.
                                    TaskRequestHelper.signCreate(object : BaseCallback() {
                                        override fun onResponseSucceed(resultData: ResultData) {
                                            if (resultData.code == 0) {
                                                // On success the card is fetched again while the
                                                // view lives, so the server's new status (normally
                                                // 2) redraws the button. The message toast below is
                                                // shown whether or not the sign-in succeeded.
                                                view?.let { requestSignCardInfo() }

                                                // The analytics event is logged only for a zero
                                                // result code, that is, an actual sign-in.
                                                HBAnalytics.logEvent(
                                                    activity,
                                                    "withdraw_sign_in",
                                                    "withdraw_sign_in",
                                                )
                                            }
                                            Toast.makeText(activity, resultData.msg, Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                }
                            }
                            requireView().findViewById<ConstraintLayout>(R.id.withdrawTaskLayout)?.let {
                                it.setPadding(0,0,0, HBDisplayUtil.dp2Px(HBApplication.context, 12f).toInt())
                            }
                        }
                        // Already signed in: white text on a light blue border. A click only shows
                        // a toast, and the earlier listener is replaced.
                        2 -> {
                            // 进度条隐藏
                            requireView().findViewById<TextView>(R.id.withdrawTaskProgressDesc)
                                .visibility = View.GONE
                            requireView().findViewById<ProgressBar>(R.id.withdrawTaskProgressBar).visibility =
                                View.GONE
                            // 按钮变色
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.text = "已签到"
                            }
                            // 透明背景加浅蓝色边框
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.setBackgroundResource(R.drawable.shape_arc_rect_stroke_light_blue_6dp)
                            }
                            // 已签到字体白色
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                it.setTextColor(Color.WHITE)
                            }
                            requireView().findViewById<TextView>(R.id.withdrawTaskButton)?.let {
                                // Setting this listener replaces the sign-in or prompt handler
                                // from an earlier status, so a stale card state cannot send
                                // another sign-in.
                                it.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        Toast.makeText(
                                            activity,
                                            "今日签到已成功，明天再来签到吧~",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                })
                            }
                            requireView().findViewById<ConstraintLayout>(R.id.withdrawTaskLayout)?.let {
                                it.setPadding(0,0,0, HBDisplayUtil.dp2Px(HBApplication.context, 12f).toInt())
                            }
                        }
                    }
                }
            })
        } else {
            // 隐藏签到卡片
            requireView().findViewById<ConstraintLayout>(R.id.withdrawTaskLayout).visibility =
                View.GONE
        }
    }

    // 请求提现列表
    fun requestWithdrawInfo() {
        // Fetches the withdrawal options regardless of login state. A non-zero result code leaves
        // the current list and adapter untouched.
        WithdrawRequestHelper.getWithdrawList(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                if (resultData.code != 0) return
                // 解析数据
                val array = resultData.data as JSONArray
                // 刷新 UI
                val tempWithdrawDataList = Gson().fromJson<List<WithdrawData>>(
                    array.toString(),
                    object : TypeToken<List<WithdrawData?>?>() {}.type
                )
                // The list is cleared only after parsing succeeds, so a parse exception leaves the
                // previous options in place.
                withdrawDataList.clear()
                withdrawDataList.addAll(tempWithdrawDataList)
                withdrawAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Shows a SimpleAlert with an optional cancel button. A null confirmListener is passed through
     * unchanged to the alert.
     */
    private fun showAlert(
        message: String,
        confirmText: String,
        cancelText: String? = null,
        confirmListener: (() -> Unit)? = null
    ) {
        val alert = SimpleAlert(
            activity,
            message,
            confirmText,
            cancelText
        )
        alert.setConfirmListener(confirmListener)
        alert.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stores the host for later calls; a host other than MainActivity fails here immediately
        // rather than at first use.
        activity = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registering here and unregistering in onDestroyView keeps event delivery within the
        // view's lifetime. The handlers call requireView, which would throw if an event arrived
        // while no view existed.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)

        // 释放广告资源
        expressAd?.release()
    }

    /**
     * Delivered on the main thread because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        refreshView()
    }

    override fun onResume() {
        super.onResume()

        // Logs a page-view event on every resume, including returns from the settings, feedback or
        // record screens.
        HBAnalytics.logEvent(
            activity,
            "me_fragment",
            "viewed",
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 设置提现列表
        requireView().findViewById<RecyclerView>(R.id.withdrawRecyclerView).layoutManager =
            GridLayoutManager(activity, 3)
        requireView().findViewById<RecyclerView>(R.id.withdrawRecyclerView).adapter = withdrawAdapter

        // 点击id跳转
        requireView().findViewById<View>(R.id.userClickView)?.let {
            it.setOnClickListener {
                if (UserInfoManager.isLogin) {
                    startActivity(SingleTopIntent(activity, SettingActivity::class.java))
                } else {
                    val alert = WeixinLoginAlert(activity)
                    activity.showDialog(alert)
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.settingImageView).setOnClickListener {
            startActivity(SingleTopIntent(activity, SettingActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.serviceImageView).setOnClickListener {
            startActivity(SingleTopIntent(activity, FeedbackActivity::class.java))
        }

        requireView().findViewById<TextView>(R.id.coinsWithdrawCashTextView).let {
            // The click listener receives this fragment. CoinsWithdrawRewardAction reaches the
            // activity through listener.fragment.activity.
            it.setOnClickListener(CoinsWithdrawClickListener(this))
        }

        // Withdrawal records need a login; otherwise the login dialog opens and navigation stops.
        requireView().findViewById<TextView>(R.id.withdrawRecordTextView).apply {
            setOnClickListener {
                if (!UserInfoManager.isLogin) {
                    val alert = WeixinLoginAlert(activity)
                    activity.showDialog(alert)
                    return@setOnClickListener
                } else {
                    startActivity(SingleTopIntent(activity, WithdrawRecordActivity::class.java))
                }
            }
        }

        // Withdrawing requires a login and a loaded option list before any request is sent.
        requireView().findViewById<TextView>(R.id.withdrawTextView).setOnClickListener {
            if (!UserInfoManager.isLogin) {
                val alert = WeixinLoginAlert(activity)
                activity.showDialog(alert)
                return@setOnClickListener
            }
            // 防止用户在未请求数据前点击提现按钮
            if (withdrawDataList.isEmpty()) {
                return@setOnClickListener
            }

            // Sends the cash amount of the option currently selected in the adapter. The button
            // stays disabled until the answer comes.
            changeWithdrawButtonStatues(false)
            // Sends the cash amount of the adapter's selected option. Only the cash value is sent,
            // not the whole option.
            WithdrawRequestHelper.withdraw(withdrawAdapter.selectedWithdrawData.cash,
                object : BaseCallback() {
                    // On a network failure the button is re-enabled only if the view still exists.
                    // The toast needs only the activity.
                    override fun onResponseFailed() {
                        view?.let { changeWithdrawButtonStatues(true) }
                        Toast.makeText(activity, "网络请求出错了", Toast.LENGTH_LONG).show()
                    }

                    override fun onResponseSucceed(resultData: ResultData) {
                        // The button is re-enabled before the result code is checked, so both
                        // success and server-side errors restore it.
                        view?.let { changeWithdrawButtonStatues(true) }
                        if (resultData.code == 0) {
                            // On success the response must be a JSONObject carrying the user's new
                            // totals.
                            val jsonObject = resultData.data as JSONObject
                            // Updates the cached user totals directly from the response. Setting
                            // them posts their change events, which refresh the coin and cash labels.
                            UserInfoManager.userInfo.totalCash = jsonObject.optString("userTotalCash")
                            UserInfoManager.userInfo.totalCoins =
                                jsonObject.optInt("userTotalCoins")

                            // 重新请求数据
                            requestWithdrawInfo()
                        }
                        // Shown for every server answer with the server's message. Confirming
                        // switches the main activity to the music tab.
                        showAlert(resultData.msg, "继续猜歌",) {
                            activity.jumpToTab(MainActivity.TAB_MUSIC)
                        }
                    }
                })
        }

        // Runs after the adapter and click listeners are in place, so responses arriving
        // afterwards find a fully wired view.
        refreshView()
    }

    /**
     * Updates only the coin label, then refetches the sign-in card, whose progress may depend on
     * the change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserCoinsChangedEvent) {
        requireView().findViewById<TextView>(R.id.coinsTextView)?.let {
            it.text = UserInfoManager.userInfo.totalCoins.toString()
        }
        requestSignCardInfo()
    }

    /**
     * Updates only the cash label and refetches the sign-in card, in the same way as the coin
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserCashChangedEvent) {
        requireView().findViewById<TextView>(R.id.moneyTextView)?.let {
            it.text = UserInfoManager.userInfo.totalCash
        }
        requestSignCardInfo()
    }
}
