package com.welvimex.guessmusic.modules.music

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welvimex.guessmusic.R

/**
 * Only GUESS_MUSIC changes the layout; the other types differ in title and desc.
 */
enum class CustomAlertType {
    GUESS_MUSIC,
    DOUBLE_REWARD,
    GET_RED_PACKAGE,
    DAILY_TASK,
    SIGN_IN
}

/**
 * The reward dialog. For GUESS_MUSIC it is the answer's result (result 1 right, else wrong) with
 * its sound: confirm watches a video for the multiple (right) or a revive (wrong), cancel takes the
 * result as it is. Either button dismisses the dialog before its listener runs; back and outside
 * taps leave the result open.
 */
class CustomAlert(
    activity: Activity,
    private val type: CustomAlertType,
    private val rewardType: Int,
    private val reward: String,
    private val result: Int = 1,
    private val targetOffset: Int = 0,
    private val multiple: String = ""
) : Dialog(activity) {
    private var confirmLayoutClickedListener: (() -> Unit)? = null
    private var cancelTextViewClickedListener: (() -> Unit)? = null

    fun setConfirmLayoutClickedListener(listener: () -> Unit) {
        confirmLayoutClickedListener = listener
    }

    fun setCancelTextViewClickedListener(listener: () -> Unit) {
        cancelTextViewClickedListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_custom)
        // rewardType 1 means coins and any other value means cash: reward "50" shows +50金币 or
        // +50元.
        val rewardText = if (rewardType == 1) "+${reward}金币" else "+${reward}元"
        val isGuessMusic = type == CustomAlertType.GUESS_MUSIC
        val title = when (type) {
            CustomAlertType.GUESS_MUSIC -> if (result == 1) "恭喜你，答对了！" else "很遗憾，答错了"
            CustomAlertType.DOUBLE_REWARD -> "翻倍成功"
            CustomAlertType.GET_RED_PACKAGE -> "恭喜获得红包"
            CustomAlertType.DAILY_TASK -> "任务完成"
            CustomAlertType.SIGN_IN -> "签到成功"
        }
        val desc = when {
            // Outside GUESS_MUSIC the multiple shows only when one is given: "2" gives 奖励翻2倍.
            !isGuessMusic -> if (multiple.isEmpty()) "" else "奖励翻${multiple}倍"
            result != 1 -> "看视频复活，继续猜歌"
            // targetOffset is how many more right answers unlock the red packet; 0 or less means
            // it is already unlocked.
            targetOffset > 0 -> "再猜对${targetOffset}首歌曲，即可领取红包"
            else -> "红包已解锁，快去领取吧~"
        }
        findViewById<TextView>(R.id.titleTextView).text = title
        // A wrong answer earns nothing: the reward text is blanked and the icon hidden.
        val noReward = isGuessMusic && result != 1
        findViewById<TextView>(R.id.rewardTextView).text = if (noReward) "" else rewardText
        findViewById<ImageView>(R.id.rewardImageView).apply {
            setImageResource(if (rewardType == 1) R.drawable.ic_me_coins else R.drawable.ic_money)
            visibility = if (noReward) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.descTextView).text = desc
        findViewById<TextView>(R.id.confirmTextView).text = when {
            !isGuessMusic -> "开心收下"
            result == 1 -> "看视频奖励翻${multiple}倍"
            else -> "看视频复活"
        }
        findViewById<View>(R.id.confirmLayout).setOnClickListener {
            // Dismissed before the listener runs, so whatever the listener opens next starts with
            // this dialog closed.
            dismiss()
            confirmLayoutClickedListener?.invoke()
        }
        findViewById<TextView>(R.id.cancelTextView).apply {
            // Other types have only the confirm button; back or an outside tap still closes them
            // and runs neither listener.
            visibility = if (isGuessMusic) View.VISIBLE else View.GONE
            text = if (result == 1) "直接领取" else "放弃"
            setOnClickListener {
                dismiss()
                cancelTextViewClickedListener?.invoke()
            }
        }
        if (isGuessMusic) {
            // The result closes only through its buttons, which go on to the next question.
            setCancelable(false)
            // Played once, at first show, because onCreate runs only then.
            if (result == 1) MusicHelper.startSelectRightMusic(context) else MusicHelper.startSelectErrorMusic(context)
        }
    }
}
