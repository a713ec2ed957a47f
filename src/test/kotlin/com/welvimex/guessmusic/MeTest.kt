/*
 * Drives the Me tab of MainActivity against the test server, starting each test on that tab as a
 * visitor. Tests log in through the WeixinLoginAlert dialog, open the settings, feedback or
 * withdraw-record screens, or edit the server's member record and repost UserInfoChangedEvent so
 * the tab reads it again. Assertions read both the views and the requests the server received.
 * Each click is followed by settle, so replies arrive before the next check, and a server-side
 * edit only appears after something fetches it.
 */
package com.welvimex.guessmusic

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.healthbox.cnadunion.HBAdConfigManager
import com.welvimex.guessmusic.common.UserInfoChangedEvent
import com.welvimex.guessmusic.modules.me.FeedbackActivity
import com.welvimex.guessmusic.modules.me.SettingActivity
import com.welvimex.guessmusic.modules.me.WeixinLoginAlert
import com.welvimex.guessmusic.modules.me.WithdrawRecordActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MeTest : AppTest() {
    @Before
    fun openMeTab() {
        launch()
        activity.jumpToTab(MainActivity.TAB_ME)
        settle()
    }

    /**
     * Opens the login alert from the profile area and taps its login button, which creates the
     * server's single member.
     */
    private fun login() {
        click(find(R.id.userClickView))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.weixinLoginTextView))
    }

    /**
     * single() throws unless exactly one member exists, so call this only after login().
     */
    private fun member() = server.members.values.single()

    /**
     * Used after editing the server's member so the tab picks up the change. settle lets any fetch
     * triggered by the event complete.
     */
    private fun refresh() {
        EventBus.getDefault().post(UserInfoChangedEvent())
        settle()
    }

    private fun clickDialog(id: Int) = click(ShadowDialog.getLatestDialog().findViewById(id))

    @Test
    fun profileShowsTheVisitorThenTheLoggedInUser() {
        assertEquals(R.drawable.ic_user_logo, shadowOf(find<ImageView>(R.id.userLogo).drawable).createdFromResId)
        // Visitor state: placeholder name and slogan, zero coins, and cash shown with two decimals
        // as 0.00.
        assertEquals(listOf("点击登录", "轻松猜歌 快乐赚钱", "0", "0.00", "10000金币=1元", "提现说明"),
            listOf(R.id.userNameTextView, R.id.inviteCodeTextView, R.id.coinsTextView, R.id.moneyTextView, R.id.coinsExchangeTextView, R.id.title1TextView).map { text(it) })
        assertEquals("1. 金币可按比例兑换为现金\n2. 提现1-3个工作日到账", text(R.id.desc1TextView))
        assertEquals(View.GONE, find<View>(R.id.settingImageView).visibility)
        assertEquals(View.GONE, find<View>(R.id.withdrawTaskLayout).visibility)

        login()
        assertTrue(UserInfoManager.isLogin)
        assertEquals("微信用户${member().id}", text(R.id.userNameTextView))
        // Name and ID are both derived from the member's numeric id. For example, a member with id
        // 7 would show ID GM100007.
        assertEquals("ID：GM${100000 + member().id}", text(R.id.inviteCodeTextView))
        assertEquals(View.VISIBLE, find<View>(R.id.settingImageView).visibility)
        // The latest API request made after login must carry the member's token as its
        // Authorization header.
        assertEquals(member().token, server.received.last { it.path.startsWith("/api") }.authorization)
    }

    @Test
    fun settingsLogOutAndFeedbackIsSentUnlessEmpty() {
        login()
        click(find(R.id.settingImageView))
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Under Robolectric the click only records the intent, so SettingActivity is built
        // separately to tap logout.
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        click(setting.findViewById(R.id.logoutTextView))
        assertTrue(setting.isFinishing)
        assertFalse(UserInfoManager.isLogin)
        assertEquals("点击登录", text(R.id.userNameTextView))

        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // An empty submit only toasts and sends no request.
        click(feedback.findViewById(R.id.submitTextView))
        assertEquals("请输入反馈内容", latestToast())
        assertFalse(paths().contains("/api/user/feedback"))
        // The surrounding spaces are trimmed before sending, as the next assertion shows.
        feedback.findViewById<EditText>(R.id.feedbackEditText).setText(" 歌曲再多一些 ")
        click(feedback.findViewById(R.id.submitTextView))
        assertEquals("歌曲再多一些", server.received.last().param("content"))
        assertEquals("感谢您的反馈", latestToast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun withdrawAsksVisitorsToLogInThenSendsTheSelectedCash() {
        val grid = find<RecyclerView>(R.id.withdrawRecyclerView)
        // Six amounts in a three-column grid, with the first selected by default.
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(6, grid.adapter!!.itemCount)
        assertTrue(row(grid, 0).isSelected)
        // As a visitor, tapping withdraw opens the login alert, and the record link does not
        // trigger a withdrawal either.
        click(find(R.id.withdrawTextView))
        assertTrue(ShadowDialog.getLatestDialog() is WeixinLoginAlert)
        click(find(R.id.withdrawRecordTextView))
        assertFalse(paths().contains("/api/withdraw/create"))

        // This logs in through the alert left open above. A fresh member has no cash, so
        // withdrawing shows a message dialog instead.
        clickDialog(R.id.weixinLoginTextView)
        click(find(R.id.withdrawTextView))
        assertEquals("余额不足，继续猜歌赚更多吧", latestDialogText(R.id.messageTextView))
        activity.jumpToTab(MainActivity.TAB_ME)
        // With 150 on the server and 1.00 withdrawn, the display shows 0.50, so this figure is
        // counted in hundredths of the shown unit.
        member().cash = 150
        // Selects the second amount, which is the one later sent as cash 1.
        row(grid, 1).performClick()
        val listRequests = paths().count { it == "/api/withdraw/list" }
        val withdraw = find<TextView>(R.id.withdrawTextView)
        // Clicked without settle so the in-flight state is visible: the button is disabled and
        // relabelled until the reply arrives.
        withdraw.performClick()
        assertEquals(false to "提现中", withdraw.isEnabled to withdraw.text.toString())
        settle()
        assertEquals(true to "提现", withdraw.isEnabled to withdraw.text.toString())
        assertEquals("1", server.received.last { it.path == "/api/withdraw/create" }.param("cash"))
        assertEquals("0.50", text(R.id.moneyTextView))
        // A successful withdrawal refetches the amount list exactly once.
        assertEquals(listRequests + 1, paths().count { it == "/api/withdraw/list" })
        // Confirming the result dialog sends the pager back to the first tab.
        clickDialog(R.id.confirmTextView)
        assertEquals(0, find<ViewPager>(R.id.viewPager).currentItem)

        click(find(R.id.withdrawRecordTextView))
        assertEquals(WithdrawRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val records = Robolectric.buildActivity(WithdrawRecordActivity::class.java).setup().get()
        settle()
        val list = records.findViewById<ListView>(R.id.recordListView)
        // The record screen lists the single withdrawal made, with two decimals.
        assertEquals(1, list.adapter.count)
        assertTrue(list.adapter.getItem(0).toString().startsWith("提现1.00元"))
    }

    @Test
    fun totalsAndSignCardFollowRewardsOnTheOtherTabs() {
        login()
        activity.jumpToTab(MainActivity.TAB_MUSIC)
        settle()
        // The server serves songs in a cycle by the member's songIndex, so the modulo picks the
        // current question.
        val song = server.songs[member().songIndex % server.songs.size]
        // Clicks the row whose text equals the title, which is the right answer.
        click(row(R.id.answerRecyclerView, song.answers.indexOf(song.title)))
        activity.jumpToTab(MainActivity.TAB_TASK)
        settle()
        // The second daily task's action claims its reward. Together with the answer's 50 coins
        // this brings the member to 150, while cash stays 0.00.
        click(row(R.id.dailyTaskRecyclerView, 1).findViewById(R.id.taskActionTextView))
        activity.jumpToTab(MainActivity.TAB_ME)
        settle()
        assertEquals(listOf("150", "0.00"), listOf(text(R.id.coinsTextView), text(R.id.moneyTextView)))
        assertEquals(150, member().coins)
        // One right answer today leaves 2 of the 3 needed for the sign card.
        assertEquals("当天猜对3首歌即可签到，还差2首", text(R.id.withdrawTaskProgressDesc))
    }

    @Test
    fun signCardFollowsItsStatus() {
        login()
        assertEquals(View.VISIBLE, find<View>(R.id.withdrawTaskLayout).visibility)
        val progress = find<TextView>(R.id.withdrawTaskProgressDesc).text as Spanned
        assertEquals("当天猜对3首歌即可签到，还差3首", progress.toString())
        // Both digits are coloured, each one character long: the target at offset 4 and the
        // remaining count at offset 14.
        assertEquals(listOf(4 to 5, 14 to 15), progress.getSpans(0, progress.length, ForegroundColorSpan::class.java).map { progress.getSpanStart(it) to progress.getSpanEnd(it) })
        // Until the target is met, the button only explains the rule in a dialog.
        click(find(R.id.withdrawTaskButton))
        assertEquals("当天猜对3首歌，即可签到", latestDialogText(R.id.messageTextView))

        // Three right answers on the server plus a refresh hide the progress bar and let the
        // button sign in.
        member().rightToday = 3
        refresh()
        assertEquals(View.GONE, find<View>(R.id.withdrawTaskProgressBar).visibility)
        click(find(R.id.withdrawTaskButton))
        assertEquals("签到成功", latestToast())
        assertEquals("已签到", text(R.id.withdrawTaskButton))
        // A second tap after signing shows a different toast instead of signing again.
        click(find(R.id.withdrawTaskButton))
        assertEquals("今日签到已成功，明天再来签到吧~", latestToast())

        // A card that comes back after the screen is gone is dropped.
        EventBus.getDefault().post(UserInfoChangedEvent())
        // The activity is closed before settle, so the reply to the posted event arrives with no
        // screen. controller is cleared so @After does not close it again.
        closeActivity()
        controller = null
        settle()
    }

    @Test
    fun coinsAreExchangedOnceConfirmedAfterTheVideo() {
        // The visitor record exists from launch; giving it 250 coins and refetching user info puts
        // that total on screen.
        server.visitors.values.single().coins = 250
        UserInfoManager.fetchUserInfo()
        settle()
        click(find(R.id.coinsWithdrawCashTextView))
        // The prompt quotes the full coin total and the exchange rate.
        assertEquals("将250金币兑换为现金（10000金币=1元）？", latestDialogText(R.id.messageTextView))
        // Confirming goes through the reward video. Afterwards the 250 coins have become 50 coins
        // and 0.02 cash.
        clickDialog(R.id.confirmTextView)
        assertEquals("50", text(R.id.coinsTextView))
        assertEquals("0.02", text(R.id.moneyTextView))

        // With the reward-video placement off the exchange runs at once; a refusal shows its message.
        HBAdConfigManager.disabledPlacements += Constants.adPlacementRewardVideo
        click(find(R.id.coinsWithdrawCashTextView))
        clickDialog(R.id.confirmTextView)
        // With only 50 coins left the server refuses, and UserRequestHelper.coinsWithCash toasts
        // the message from the refusal.
        assertEquals("金币不足，继续猜歌赚金币吧", latestToast())
    }
}
