/*
 * Checks the task tab: daily tasks with their cooldowns, the sign-in row and the breakthrough
 * adapter. Each test first launches and opens the task tab, then steers the single visitor's state
 * on the test server. Posting RefreshTaskEvent makes the screen fetch the list again. Requests are
 * counted by path to show when reloads happen.
 */
package com.welvimex.guessmusic

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welvimex.guessmusic.common.OnItemClickListener
import com.welvimex.guessmusic.common.RefreshTaskEvent
import com.welvimex.guessmusic.modules.task.BreakthroughAdapter
import com.welvimex.guessmusic.modules.task.BreakthroughData
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class TaskTest : AppTest() {
    @Before
    fun openTaskTab() {
        launch()
        activity.jumpToTab(MainActivity.TAB_TASK)
        settle()
    }

    /**
     * single() throws unless exactly one visitor has reached the server.
     */
    private fun visitor() = server.visitors.values.single()

    /**
     * Reads the text of one view in a daily task row.
     */
    private fun taskText(position: Int, id: Int) = row(R.id.dailyTaskRecyclerView, position).findViewById<TextView>(id).text.toString()

    /**
     * Counts every request whose path ends in everyDayTaskList.
     */
    private fun taskListRequests() = paths().count { it.endsWith("everyDayTaskList") }

    private fun reloadTasks() {
        EventBus.getDefault().post(RefreshTaskEvent())
        settle()
    }

    @Test
    fun dailyTasksShowWithoutUnknownIdsAndCountDownTheirCooldown() {
        // Three rows are shown; entries with ids the app does not know are left out.
        assertEquals(3, find<RecyclerView>(R.id.dailyTaskRecyclerView).adapter!!.itemCount)
        assertEquals(listOf("猜对3首歌", "0/3", "200", "去完成"), listOf(R.id.taskNameTextView, R.id.taskProgressTextView, R.id.rewardTextView, R.id.taskActionTextView).map { taskText(0, it) })
        // The third task's reward is shown as money rather than coins.
        assertEquals("0.10元", taskText(2, R.id.rewardTextView))

        // The second task completes on tap, shows a reward dialog and adds 100 coins.
        click(row(R.id.dailyTaskRecyclerView, 1).findViewById(R.id.taskActionTextView))
        assertEquals("任务完成", latestDialogText(R.id.titleTextView))
        assertEquals("+100金币", latestDialogText(R.id.rewardTextView))
        assertEquals(100, UserInfoManager.userInfo.totalCoins)
        val action = row(R.id.dailyTaskRecyclerView, 1).findViewById<TextView>(R.id.taskActionTextView)
        settle()
        // After completing, the button shows a cooldown of under two minutes as m:ss.
        assertTrue(action.text.matches(Regex("[01]:[0-5][0-9]")))
        val requests = taskListRequests()
        // The row bound here counts down too, and the real-time duplicate guard drops only some
        // of the reloads that both countdowns send.
        settle(Duration.ofSeconds(61))
        // When a cooldown ends, the list is fetched again.
        assertTrue(taskListRequests() > requests)

        // Closing the screen stops its countdowns.
        val countdown = row(R.id.dailyTaskRecyclerView, 1).findViewById<TextView>(R.id.taskActionTextView)
        // The text is captured after a settle so the countdown has updated.
        settle()
        val shown = countdown.text.toString()
        closeActivity()
        controller = null
        // Five seconds after closing, the countdown text has not changed.
        settle(Duration.ofSeconds(5))
        assertEquals(shown, countdown.text.toString())
    }

    @Test
    fun doingATaskGoesToItsPlaceAndClaimingOneShowsTheReward() {
        // The third task opens a page for slot 1001.
        click(row(R.id.dailyTaskRecyclerView, 2).findViewById(R.id.taskActionTextView))
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().contains("slotId=1001"))
        val requests = taskListRequests()
        // Returning to the screen reloads the list exactly once.
        controller!!.pause().resume()
        settle()
        assertEquals(requests + 1, taskListRequests())

        // Three right answers today meet the first task's goal of three songs, so it becomes
        // claimable.
        visitor().rightToday = 3
        reloadTasks()
        assertEquals("领取奖励", taskText(0, R.id.taskActionTextView))
        click(row(R.id.dailyTaskRecyclerView, 0).findViewById(R.id.taskActionTextView))
        assertEquals("+200金币", latestDialogText(R.id.rewardTextView))
        assertEquals("已领取", taskText(0, R.id.taskActionTextView))

        // A claim the server refuses shows its message.
        visitor().guessTaskClaimed = false
        reloadTasks()
        // Progress is reset only after the reload, so the row still offers a claim, which the
        // server refuses.
        visitor().rightToday = 0
        click(row(R.id.dailyTaskRecyclerView, 0).findViewById(R.id.taskActionTextView))
        assertEquals("任务还未完成", latestToast())

        // Reloaded with no progress, the action goes back to the music tab.
        reloadTasks()
        click(row(R.id.dailyTaskRecyclerView, 0).findViewById(R.id.taskActionTextView))
        assertEquals(0, find<ViewPager>(R.id.viewPager).currentItem)

        // A refused list, here for a login the server no longer knows, keeps the one shown.
        UserInfoManager.authorization = "expired"
        // The list keeps its three rows after the refused reload.
        reloadTasks()
        assertEquals(3, find<RecyclerView>(R.id.dailyTaskRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun onlyAClaimableSignInDayIsSigned() {
        val signRow = { position: Int -> row(R.id.signInRecyclerView, position) }
        assertEquals("第1天", signRow(0).findViewById<TextView>(R.id.signDayTextView).text.toString())
        assertEquals("领取", signRow(0).findViewById<TextView>(R.id.signStatusTextView).text.toString())
        // A day that cannot be claimed sends no request when tapped.
        val requests = server.received.size
        click(signRow(1))
        assertEquals(requests, server.received.size)
        click(signRow(0))
        // Signing day one sends checkPoint 1.
        assertEquals("1", server.received.last { it.path == "/api/guessmusic/sign" }.param("checkPoint"))
        assertEquals("签到成功", latestDialogText(R.id.titleTextView))
        assertEquals("已签到", signRow(0).findViewById<TextView>(R.id.signStatusTextView).text.toString())
    }

    @Test
    fun breakthroughRowSharesTheWidthAndMarksEachLevel() {
        // By the assertions, a third value of 0 shows as passed, 1 as the current level and 2 as
        // not reached; the last level shows as the boss level.
        val data = listOf(BreakthroughData(1, 10, 0), BreakthroughData(2, 20, 1), BreakthroughData(3, 30, 2), BreakthroughData(4, 40, 2))
        var clicked = -1
        val adapter = BreakthroughAdapter(data).apply {
            // 400 px over four items gives 100 px per row.
            recyclerViewWidth = 400
            listener = object : OnItemClickListener {
                override fun onClick(view: View, position: Int) {
                    clicked = position
                }
            }
        }
        val recyclerView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(recyclerView)
        val rows = data.indices.map { row(recyclerView, it) }
        val texts = { id: Int -> rows.map { it.findViewById<TextView>(id).text.toString() } }
        assertEquals(listOf(100, 100, 100, 100), rows.map { it.layoutParams.width })
        assertEquals(listOf("已过关", "当前关卡", "第3关", "BOSS战"), texts(R.id.signDescTextView))
        // Only a level not yet reached, other than the last, shows its number.
        assertEquals(listOf("", "", "30", ""), texts(R.id.breakthroughTextView))
        // The bubble shows on the current level (+20) and on the last (a gift).
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.bubble).visibility })
        assertEquals(listOf("+20", "惊喜大礼"), listOf(texts(R.id.bubble)[1], texts(R.id.bubble)[3]))
        // The last row has no connector to its right.
        assertEquals(View.INVISIBLE, rows[3].findViewById<View>(R.id.rightLineView).visibility)
        rows[2].performClick()
        assertEquals(2, clicked)

        // Binding the current level again replaces its animation, and cancelling stops them all.
        val earlier = BreakthroughAdapter::class.java.getDeclaredField("bubbleAnimator").apply { isAccessible = true }.get(adapter) as ValueAnimator
        // Binding row one again swaps its animator, and cancelAnimation then leaves the earlier
        // one stopped.
        row(recyclerView, 1)
        adapter.cancelAnimation()
        assertFalse(earlier.isStarted)
    }
}
