/*
 * Exercises the music tab. It covers question loading and playback tied to tab visibility, answer
 * submission and its result dialog, and the doubling and revive flows behind the confirm button.
 * It also covers the reward-video frequency, the red-package unlock and claims, the bottom express
 * ad and a custom toast. Each test acts as the single visitor the server creates at launch.
 * answer() reads that visitor's current song from the server to pick a right or wrong row, and the
 * media sources captured by AppTest show which sound effect played.
 */
package com.welvimex.guessmusic

import android.media.MediaPlayer
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.healthbox.cnadunion.HBAdConfigManager
import com.welvimex.guessmusic.modules.music.MusicFragment
import com.welvimex.guessmusic.modules.music.MusicHelper
import com.welvimex.guessmusic.modules.music.MusicToastHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class MusicTest : AppTest() {
    /**
     * Looked up on each access, because the fragment belongs to whichever activity launch()
     * created last.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.filterIsInstance<MusicFragment>().single()

    private fun visitor() = server.visitors.values.single()

    /**
     * Finds the current song by the visitor's songIndex, wrapping around the song list. It then
     * clicks the first row whose match with the title equals right, so a wrong answer takes the
     * first row that is not the title.
     */
    private fun answer(right: Boolean) {
        val song = server.songs[visitor().songIndex % server.songs.size]
        click(row(R.id.answerRecyclerView, song.answers.indexOfFirst { (it == song.title) == right }))
    }

    /**
     * Builds the DataSource a MediaPlayer receives for a raw resource, so it can be compared with
     * what the media-info provider recorded.
     */
    private fun rawSource(id: Int) = DataSource.toDataSource(activity, Uri.parse("android.resource://${activity.packageName}/$id"))

    private fun clickDialog(id: Int) = click(ShadowDialog.getLatestDialog().findViewById(id))

    /**
     * Reads MusicHelper's private remoteMediaPlayer by reflection, passing the object itself as
     * the receiver. Renaming that field breaks this helper.
     */
    private fun playing(): Boolean {
        val field = MusicHelper::class.java.getDeclaredField("remoteMediaPlayer").apply { isAccessible = true }
        return (field.get(MusicHelper) as MediaPlayer).isPlaying
    }

    @Test
    fun questionLoadsAndPlaysOnlyWhileTheTabIsShown() {
        launch()
        assertEquals("第1首", text(R.id.musicIndexTextView))
        assertEquals("0", text(R.id.musicRightNumTextView))
        // Progress counts toward a target of 3 right answers.
        assertEquals("0/3", text(R.id.progressTextView))
        assertEquals("继续猜对3首歌曲，即可领取红包~", text(R.id.musicPlayTextView))
        assertEquals(server.songs[0].answers, (0..3).map { row(R.id.answerRecyclerView, it).findViewById<TextView>(R.id.answerTextView).text.toString() })
        // Playback runs while the music tab is shown, stops when another tab is selected, and
        // resumes on return.
        assertTrue(playing())
        activity.jumpToTab(MainActivity.TAB_TASK)
        settle()
        assertFalse(playing())
        activity.jumpToTab(MainActivity.TAB_MUSIC)
        settle()
        assertTrue(playing())
    }

    @Test
    fun answerIsSentHashedAndItsResultShown() {
        launch()
        // A baseline count of task-list fetches: a right answer triggers exactly one more fetch
        // and a wrong one none.
        val taskListRequests = paths().count { it.endsWith("everyDayTaskList") }
        answer(right = true)
        val sent = server.received.last { it.path.endsWith("commitAnswer") }
        // The answer goes out as the server's md5 of the title rather than as text, along with the
        // question's musicId (101 for the first song) and the chosen position.
        assertEquals(listOf("101", server.md5("青花瓷"), "0"), listOf("musicId", "answer", "position").map { sent.param(it) })
        // time must parse as an integer between 0 and 60.
        assertTrue(sent.param("time")!!.toInt() in 0..60)
        assertEquals("恭喜你，答对了！", latestDialogText(R.id.titleTextView))
        assertEquals("+50金币", latestDialogText(R.id.rewardTextView))
        assertEquals("看视频奖励翻2倍", latestDialogText(R.id.confirmTextView))
        // The last media source shows which effect played: select_right here, select_error below.
        assertEquals(rawSource(R.raw.select_right), mediaSources.last())
        assertEquals(50, UserInfoManager.userInfo.totalCoins)
        assertEquals(taskListRequests + 1, paths().count { it.endsWith("everyDayTaskList") })

        clickDialog(R.id.cancelTextView)
        answer(right = false)
        assertEquals("很遗憾，答错了", latestDialogText(R.id.titleTextView))
        assertEquals(rawSource(R.raw.select_error), mediaSources.last())
        assertEquals(taskListRequests + 1, paths().count { it.endsWith("everyDayTaskList") })

        // A server error shows its message and changes nothing.
        clickDialog(R.id.cancelTextView)
        val dialog = ShadowDialog.getLatestDialog()
        // A musicId the server does not recognise provokes the refusal.
        fragment.musicId = 999
        answer(right = true)
        assertEquals("歌曲已变化，请刷新", latestToast())
        // Compared against the dialog captured before answering, which proves no new result dialog
        // opened.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(50, UserInfoManager.userInfo.totalCoins)
    }

    @Test
    fun resultClosesOnlyThroughItsButtonsAndAWrongOneShowsNoReward() {
        launch()
        answer(right = false)
        val dialog = ShadowDialog.getLatestDialog()
        // A wrong answer hides the reward image.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.rewardImageView).visibility)
        // Back does not dismiss the result dialog; only its buttons close it.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        clickDialog(R.id.cancelTextView)
        assertFalse(dialog.isShowing)
        assertEquals("第2首", text(R.id.musicIndexTextView))
    }

    @Test
    fun confirmDoublesARightAnswerAndRevivesAWrongOne() {
        launch()
        answer(right = true)
        // Confirming a right answer runs the video and doubles the reward, taking the server's
        // coins from 50 to 100 and opening a new dialog in place of the result.
        clickDialog(R.id.confirmLayout)
        assertEquals("翻倍成功", latestDialogText(R.id.titleTextView))
        assertEquals(100, visitor().coins)
        assertEquals("第2首", text(R.id.musicIndexTextView))
        // Confirming that dialog plays the reward animation.
        clickDialog(R.id.confirmLayout)
        assertNotNull(find<ImageView>(R.id.rewardAnimImageView).drawable)

        answer(right = true)
        clickDialog(R.id.cancelTextView)
        // A wrong answer resets the server's successNum to 0. Reviving through confirm restores
        // the on-screen count of 2 right answers.
        answer(right = false)
        assertEquals(0, visitor().successNum)
        clickDialog(R.id.confirmLayout)
        assertEquals("复活成功，继续猜歌吧~", latestToast())
        assertEquals("2", text(R.id.musicRightNumTextView))
    }

    @Test
    fun everyFrequencyThDismissalGoesThroughTheVideo() {
        // With a frequency of 1, dismissing a result with cancel also goes through the reward
        // video.
        server.rewardVideoAdFrequency = 1
        launch()
        answer(right = true)
        clickDialog(R.id.cancelTextView)
        // The first cancel plays the reward animation and the reward_got sound, and the game still
        // moves to the next question.
        assertNotNull(find<ImageView>(R.id.rewardAnimImageView).drawable)
        assertTrue(mediaSources.contains(rawSource(R.raw.reward_got)))
        assertEquals("第2首", text(R.id.musicIndexTextView))
        answer(right = true)
        clickDialog(R.id.cancelTextView)
        assertEquals("翻倍成功", latestDialogText(R.id.titleTextView))
        assertEquals(150, visitor().coins)
    }

    @Test
    fun musicRedPackageUnlocksAtTheTargetAndIsClaimed() {
        // A high frequency, so the four cancels below are not routed through the video.
        server.rewardVideoAdFrequency = 100
        launch()
        // Before the target is reached, tapping the package only toasts how many answers are still
        // needed.
        click(find(R.id.musicRedPackage))
        assertEquals("还需要猜对3首歌，才能领取红包哦~", latestToast())
        // Four right answers, one more than the target of 3.
        repeat(4) {
            answer(right = true)
            clickDialog(R.id.cancelTextView)
        }
        // The count shows as it is, the progress clamped to the target with only the count coloured.
        assertEquals("4", text(R.id.musicRightNumTextView))
        val progress = find<TextView>(R.id.progressTextView).text as Spanned
        assertEquals("3/3", progress.toString())
        val span = progress.getSpans(0, progress.length, ForegroundColorSpan::class.java).single()
        assertEquals(0 to 1, progress.getSpanStart(span) to progress.getSpanEnd(span))
        assertEquals("恭喜您~可以领取红包啦~", text(R.id.musicPlayTextView))

        // Claiming pays 0.30 into totalCash and restarts progress at 0/3, so the fourth right
        // answer does not carry over.
        click(find(R.id.musicRedPackage))
        assertEquals("恭喜获得红包", latestDialogText(R.id.titleTextView))
        assertEquals("+0.30元", latestDialogText(R.id.rewardTextView))
        assertEquals("0.30", UserInfoManager.userInfo.totalCash)
        assertEquals("0/3", text(R.id.progressTextView))
    }

    @Test
    fun topBarRedPackagesAreClaimedThroughTheirAdType() {
        launch()
        click(find(R.id.topRedPackageImageView))
        // The top-bar packages open in the fragment's popup; claiming one closes the popup and
        // removes that row from the adapter.
        assertTrue(fragment.popupWindow.isShowing)
        val list = fragment.popupWindow.contentView.findViewById<RecyclerView>(R.id.redPackageRecyclerView)
        assertEquals(4, list.adapter!!.itemCount)
        click(row(list, 0))
        assertFalse(fragment.popupWindow.isShowing)
        // The first package goes through the video and pays 100 coins, and its fetch sends taskId
        // 1.
        assertEquals("+100金币", latestDialogText(R.id.rewardTextView))
        assertEquals(3, list.adapter!!.itemCount)
        assertTrue(server.received.any { it.path.endsWith("fetchTopBarRedPackage") && it.param("taskId") == "1" })

        // With the reward-video placement off, the package is claimed straight away.
        HBAdConfigManager.disabledPlacements += Constants.adPlacementRewardVideo
        // Toasts are reset so that a null latest toast proves the direct claim showed none.
        ShadowToast.reset()
        click(row(list, 0))
        assertEquals(null, latestToast())
        // 100 coins from each of the two claims.
        assertEquals(200, UserInfoManager.userInfo.totalCoins)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun expressAdShowsInItsContainerAndAFailureHidesIt() {
        launch()
        assertEquals(1, find<FrameLayout>(R.id.adContainer).childCount)
        assertEquals(View.VISIBLE, find<View>(R.id.container).visibility)
        // Closed first so the second launch gets a fresh activity, where the failing placement
        // hides the container.
        closeActivity()
        HBAdConfigManager.failingPlacements += Constants.adPlacementMusicBottomExpress
        launch()
        assertEquals(View.GONE, find<View>(R.id.container).visibility)
    }

    @Test
    fun watchVideoSuccessToastIsCentredAndLong() {
        launch()
        // Called directly, outside any game flow. The toast uses a custom view whose desc2 holds
        // the text.
        MusicToastHelper.showMusicWatchVideoSuccessText("金币已到账", activity)
        val toast = ShadowToast.getLatestToast()
        assertEquals(Gravity.CENTER, toast.gravity)
        assertEquals(Toast.LENGTH_LONG, toast.duration)
        assertEquals("金币已到账", toast.view!!.findViewById<TextView>(R.id.desc2).text.toString())
    }
}
