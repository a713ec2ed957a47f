/*
 * Applies a server response for the current music round to the fragment's view. It sets the
 * counters, progress bar and progress text. It then chooses between the "keep guessing" hint and
 * the claimable red package, fitting each with its own click listener and animation state. When
 * the response carries an answer list, it replaces the answers and switches the remote track. The
 * track starts only if the fragment is resumed and visible.
 */
package com.welvimex.guessmusic.modules.music

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.ResultData
import org.json.JSONObject
import java.io.IOException

class RefreshCurrentMusicInfoCallback(val fragment: MusicFragment) : BaseCallback() {

    @Throws(IOException::class)
    override fun onResponseSucceed(resultData: ResultData) {

        // An answer that arrives after the view is gone has nothing to draw on.
        if (fragment.view == null) return

        val data = resultData.data as JSONObject

        // A var because it is capped at target below. optInt yields 0 for a missing key.
        var successNum = data.optInt("successNum")

        // Shows the uncapped count, unlike the progress text and bar below.
        fragment.requireView().findViewById<TextView>(R.id.musicRightNumTextView).text = successNum.toString()

        val pointNum = data.optInt("pointNum")

        fragment.requireView().findViewById<TextView>(R.id.musicIndexTextView).text = "第${pointNum}首"

        val target = data.optInt("target")

        // For example, successNum 7 and target 5 become 5, giving "5/5" and a full bar.
        if (successNum > target) successNum = target

        val spannableString = SpannableString("$successNum/$target")

        // The colour covers only the digits of successNum: "12/20" spans characters 0 to 2.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#FFFFEC36")), 0, successNum.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        fragment.requireView().findViewById<TextView>(R.id.progressTextView).text = spannableString

        // For example, 3 of 10 gives 30. When target is 0, 0f/0 is NaN, and toInt() gives 0.
        fragment.requireView().findViewById<ProgressBar>(R.id.musicPlayProgressBar).progress = ((successNum.toFloat() / target) * 100).toInt()

        // Stored on the fragment so RedPackageHintClickListener reads the latest value when
        // clicked.
        fragment.targetOffset = data.optInt("targetOffset")

        // The else branch runs when targetOffset is 0 or successNum has reached target.
        if (fragment.targetOffset != 0 && successNum < target) {

            val hintString = SpannableString("继续猜对${fragment.targetOffset}首歌曲，即可领取红包~")

            // the number follows the four leading characters of the text
            hintString.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFFFEC36")), 4, 4 + fragment.targetOffset.toString().length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // For example, targetOffset 12 covers characters 4 to 6 at 11dp.
            hintString.setSpan(AbsoluteSizeSpan(11, true), 4, 4 + fragment.targetOffset.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            fragment.requireView().findViewById<TextView>(R.id.musicPlayTextView).text = hintString

            // The icon's listener is replaced on each response, so a click follows the latest
            // state.
            fragment.requireView().findViewById<ImageView>(R.id.musicRedPackage).setOnClickListener(RedPackageHintClickListener(this))

            fragment.stopMusicRedPackageAnim()

        } else {

            fragment.requireView().findViewById<TextView>(R.id.musicPlayTextView).text = "恭喜您~可以领取红包啦~"

            fragment.requireView().findViewById<ImageView>(R.id.musicRedPackage).setOnClickListener(RedPackageRewardClickListener(this))

            fragment.startMusicRedPackageAnim()
        }

        val music = data.optJSONObject("music")

        if (music != null) {

            val answerList = music.optJSONArray("answerList")

            if (answerList != null) {

                // The answers are cleared only when answerList is present. Otherwise the previous
                // answers and track stay.
                fragment.musicDataList.clear()

                for (i in 0 until answerList.length()) {
                    fragment.musicDataList.add(MusicFragment.MusicData(answerList.optString(i)))
                }

                fragment.adapter.notifyDataSetChanged()

                val musicUrl = music.optString("musicUrl")

                // MusicHelper skips an unchanged URL. An IOException from it propagates out of
                // this callback before musicId is updated.
                MusicHelper.updateRemoteMusic(fragment.activity, musicUrl)

                // When the fragment is hidden or paused, the track is prepared but not started.
                if (fragment.isResumed && fragment.isVisible) {
                    MusicHelper.startRemoteMusic()
                }

                fragment.musicId = music.optInt("id")

            }

        }

    }
}
