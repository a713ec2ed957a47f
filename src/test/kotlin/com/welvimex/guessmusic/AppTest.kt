package com.welvimex.guessmusic

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.healthbox.cnadunion.HBAdConfigManager
import com.healthbox.cnframework.mmkv.HBMMKV
import com.welvimex.guessmusic.request.RequestManager
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf
import standin.server.GameServer
import java.time.Duration

/**
 * The host: the stand-in server, started once and named as the app's base URL before the app
 * first asks for it, and Retrofit's callbacks on the main looper as on a device.
 */
class TestApplication : GuessMusicApplication() {
    companion object {
        /**
         * Lazy, so the server starts once per JVM and its URL is in the system property before
         * anything reads it.
         */
        val server: GameServer by lazy {
            // Retrofit picks its Android platform, with the main-looper callback executor, when
            // this reads Dalvik, so it must be set before Retrofit is first built.
            System.setProperty("java.vm.name", "Dalvik")
            GameServer().also { System.setProperty("guessmusic.baseUrl", it.start()) }
        }
    }

    override fun onCreate() {
        // Every test's application starts from fresh server state; the ad and user singletons
        // outlive a test, so they are reset here too.
        server.reset()
        HBAdConfigManager.adEnable = false
        HBAdConfigManager.adStatusListeners.clear()
        listOf(HBAdConfigManager.disabledPlacements, HBAdConfigManager.unfilledPlacements, HBAdConfigManager.failingPlacements).forEach { it.clear() }
        HBAdConfigManager.fillDelayMillis = 0
        // Ad settings are set before super.onCreate so startup sees them; userInfo is replaced
        // afterwards, so each test begins with an empty UserInfo.
        super.onCreate()
        UserInfoManager.userInfo = UserInfo()
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = TestApplication.server
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    val mediaSources = mutableListOf<DataSource>()

    @Before
    fun setUpMedia() {
        // Every prepared source is recorded so tests can check which sound played; each reports a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider {
            mediaSources += it
            ShadowMediaPlayer.MediaInfo(1000, 0)
        }
        // As on a device, a call in the wrong state puts the player in its error state.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        // Drains whatever application startup left on the looper or the network.
        settle()
    }

    @After
    fun closeActivity() {
        // Null-safe, so tests that never launch, or that clear controller, skip the teardown.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Starts MainActivity with the policy agreed (ads on) or not, past the splash.
     */
    fun launch(agreed: Boolean = true): MainActivity {
        HBMMKV.putBoolean("MMKV_HAS_AGREED_POLICY", agreed)
        HBAdConfigManager.adEnable = agreed
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Three seconds of looper time carries the activity past the splash.
        settle(Duration.ofSeconds(3))
        return activity
    }

    /**
     * Runs the main looper, moving its clock by `time`, until no request is left unanswered.
     */
    fun settle(time: Duration = Duration.ofMillis(20)) {
        val dispatcher = (RequestManager.getRetrofit().callFactory() as OkHttpClient).dispatcher
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(time)
        // Up to 500 rounds, each 20 ms of looper time and 10 ms of real sleep, so at most about 5
        // s of real waiting; returns as soon as it is idle.
        repeat(500) {
            looper.idleFor(Duration.ofMillis(20))
            // Once the network is idle, one more idle runs callbacks posted to the main looper;
            // such a callback may start a new call, so the count is checked again.
            if (dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0) {
                looper.idleFor(Duration.ofMillis(20))
                if (dispatcher.runningCallsCount() == 0) return
            }
            Thread.sleep(10)
        }
    }

    fun <T : View> find(id: Int): T = activity.findViewById(id)

    fun click(view: View) {
        view.performClick()
        settle()
    }

    /**
     * The row a RecyclerView's own adapter binds for the position.
     */
    @Suppress("UNCHECKED_CAST")
    fun row(recyclerView: RecyclerView, position: Int): View {
        // The unchecked cast lets bindViewHolder take a holder of any type.
        val adapter = recyclerView.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder, not the one on screen, so no layout pass is needed; clicks on it still
        // reach the adapter's own listeners.
        val holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    fun row(recyclerViewId: Int, position: Int): View = row(find<RecyclerView>(recyclerViewId), position)

    fun text(id: Int): String = find<TextView>(id).text.toString()

    fun latestDialogText(id: Int): String = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    fun paths() = server.received.map { it.path }
}
