/*
 * Drives MainActivity under Robolectric to check the app shell: the policy dialog gating
 * permissions and ads, splash timing and the upgrade check after it, queued dialogs, tab and pager
 * sync, the back-press exit, ad callbacks, home-key logging, permission throttling and upgrade
 * offers. Ads are steered through the switches and placement sets of HBAdConfigManager. Analytics
 * events are read back from the log tag HBAnalytics writes to. Agreement and permission counters
 * live in HBMMKV and persist across activities within a test, so tests set those keys before a
 * launch.
 */
package com.welvimex.guessmusic

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.healthbox.cnadunion.HBAdConfigManager
import com.healthbox.cnframework.analytics.HBAnalytics
import com.healthbox.cnframework.mmkv.HBMMKV
import com.welvimex.guessmusic.common.alert.PolicyAlert
import com.welvimex.guessmusic.common.utils.DeviceIdUtil
import com.welvimex.guessmusic.modules.permission.PermissionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ShellTest : AppTest() {
    /**
     * In HBAnalytics each logEvent call joins its names with "/", so an event matched as
     * "ad/<placement>/load" is one call with three names.
     */
    private fun events() = ShadowLog.getLogsForTag(HBAnalytics.TAG).map { it.msg }

    /**
     * The dialog is looked up at click time, so this always hits whichever dialog was shown last.
     */
    private fun clickDialog(id: Int) = click(ShadowDialog.getLatestDialog().findViewById(id))

    /**
     * Unlike launch, this sets agreement and ads on before the activity is built, so the splash
     * placement is enabled from the first load, and it also sends window focus.
     */
    private fun start() {
        HBMMKV.putBoolean("MMKV_HAS_AGREED_POLICY", true)
        HBAdConfigManager.adEnable = true
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        settle()
    }

    @Test
    fun policyComesFirstAndAgreeingTurnsAdsOn() {
        launch(agreed = false)
        // Until the policy is agreed nothing else starts: no permission request, no splash load
        // event, a hidden splash container and no game-ad object.
        assertTrue(ShadowDialog.getLatestDialog() is PolicyAlert)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertFalse(events().contains("ad/${Constants.adPlacementSplash}/load"))
        assertEquals(View.GONE, find<View>(R.id.splashAdContainer).visibility)
        assertNull(activity.foxCustomerTm)
        // Confirming stores the agreement and turns ads on, which then asks for five permissions,
        // creates the game-ad object and shows one express ad view.
        clickDialog(R.id.confirmTextView)
        assertTrue(HBMMKV.getBoolean("MMKV_HAS_AGREED_POLICY", false))
        assertTrue(HBAdConfigManager.adEnable)
        assertEquals(5, shadowOf(activity).lastRequestedPermission.requestedPermissions.size)
        assertTrue(activity.foxCustomerTm != null)
        assertEquals(1, find<FrameLayout>(R.id.adContainer).childCount)
        closeActivity()

        // Both values were persisted by the first launch; without resetting them the second launch
        // would skip the policy dialog.
        HBMMKV.putBoolean("MMKV_HAS_AGREED_POLICY", false)
        HBAdConfigManager.adEnable = false
        launch(agreed = false)
        clickDialog(R.id.cancelTextView)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun splashShowsThenFadesAndTheUpgradeCheckFollows() {
        start()
        val splash = find<FrameLayout>(R.id.splashAdContainer)
        // The splash ad adds a single full-size view to the container; the upgrade request is held
        // back while it shows.
        assertEquals(1, splash.childCount)
        assertFalse(paths().contains("/api/app/upgrade"))
        // The splash ad dismisses itself after 2000 ms; 2400 ms leaves room for the fade, after
        // which the upgrade request goes out.
        settle(Duration.ofMillis(2400))
        assertEquals(View.GONE, splash.visibility)
        assertTrue(paths().contains("/api/app/upgrade"))
        assertEquals(1, events().count { it == "walk_launch/walk_launch/main" })
        closeActivity()

        // A splash ad slower than 3 s: the container fades without it, and it is not shown later.
        HBAdConfigManager.fillDelayMillis = 5000
        // fillDelayMillis stays at 5000 on the HBAdConfigManager object for the rest of this test.
        start()
        // At 3400 ms the fill is still pending, yet the container is already hidden.
        settle(Duration.ofMillis(3400))
        assertEquals(View.GONE, find<View>(R.id.splashAdContainer).visibility)
        // By now the 5000 ms fill has answered, and still no ad view is added.
        settle(Duration.ofSeconds(2))
        assertEquals(0, find<FrameLayout>(R.id.splashAdContainer).childCount)
        assertEquals(1, events().count { it == "walk_launch/walk_launch/main" })
        assertEquals(1, events().count { it == "walk_launch/walk_launch/focused" })
    }

    @Test
    fun dialogsComeOneAtATime() {
        launch()
        val first = Dialog(activity)
        val second = Dialog(activity)
        // The second dialog is queued while the first shows and appears only after the first is
        // dismissed and the looper runs.
        activity.showDialog(first)
        activity.showDialog(second)
        assertTrue(first.isShowing)
        assertFalse(second.isShowing)
        first.dismiss()
        settle()
        assertTrue(second.isShowing)
    }

    @Test
    fun bottomBarAndPagerStayInStep() {
        launch()
        val navigation = find<BottomNavigationView>(R.id.bottomNavigationView)
        val pager = find<ViewPager>(R.id.viewPager)
        // Item and page map as me to 2, job to 1, music to 0, in both directions.
        navigation.selectedItemId = R.id.navigation_me
        assertEquals(2, pager.currentItem)
        pager.currentItem = 1
        assertEquals(R.id.navigation_job, navigation.selectedItemId)
        activity.jumpToTab(MainActivity.TAB_MUSIC)
        assertEquals(0, pager.currentItem)

        // Recreated, the pager takes back the restored fragments rather than adding new ones.
        controller!!.recreate()
        settle()
        // FragmentPagerAdapter tags its pages "android:switcher:<id>:<position>"; exactly three
        // means none were added twice.
        assertEquals(3, activity.supportFragmentManager.fragments.count { it.tag!!.startsWith("android:switcher:") })
        assertEquals("第1首", text(R.id.musicIndexTextView))
    }

    @Test
    fun backGoesToMusicThenNeedsASecondPressWithinThreeSeconds() {
        launch()
        activity.jumpToTab(MainActivity.TAB_ME)
        // From another tab, the first back press only returns to the music tab, with no toast.
        activity.onBackPressed()
        assertEquals(0, find<ViewPager>(R.id.viewPager).currentItem)
        assertNull(latestToast())
        // On the music tab, a press shows the toast without finishing; a second press within three
        // seconds exits.
        activity.onBackPressed()
        assertEquals("再按一次退出程序", latestToast())
        // After 3.1 s the window has closed, so the next press starts over with a toast.
        settle(Duration.ofMillis(3100))
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals("再按一次退出程序", latestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adFlowsRunTheirActionsOnlyWhenTheAdAllows() {
        launch()
        val ran = mutableListOf<String>()
        // The fill answers on the main looper even with no delay, so the action waits for settle.
        activity.loadRewardVideoAd("test") { ran += "video" }
        assertEquals(listOf<String>(), ran)
        settle()
        assertEquals(listOf("video"), ran)
        // With no fill, the action is skipped and a failure toast is shown.
        HBAdConfigManager.unfilledPlacements += Constants.adPlacementRewardVideo
        activity.loadRewardVideoAd("test") { ran += "unfilled" }
        settle()
        assertEquals("视频播放失败，请稍后重试。", latestToast())
        // A disabled placement runs the action at once, without an ad and without settling.
        HBAdConfigManager.disabledPlacements += Constants.adPlacementRewardVideo
        activity.loadRewardVideoAd("test") { ran += "off" }
        assertEquals(listOf("video", "off"), ran)

        // The interstitial closes on a posted message, so the close action runs only after settle;
        // a failing placement calls the failure action instead.
        activity.showInterstitialAd(Constants.adPlacementInterstitial, { ran += "closed" }, { ran += "failed" })
        settle()
        HBAdConfigManager.failingPlacements += Constants.adPlacementInterstitial
        activity.showInterstitialAd(Constants.adPlacementInterstitial, { ran += "closed" }, { ran += "failed" })
        settle()
        assertEquals(listOf("video", "off", "closed", "failed"), ran)
    }

    @Test
    fun gameAdOpensOnlyOnceReceived() {
        // Ads are off without agreement, so showGameAd opens nothing.
        launch(agreed = false)
        shadowOf(activity).clearNextStartedActivities()
        activity.showGameAd()
        assertNull(shadowOf(activity).nextStartedActivity)
        HBAdConfigManager.adEnable = true
        // The game-ad answer is posted to the main looper, so showing before settle still opens
        // nothing.
        activity.updateGameAd()
        activity.showGameAd()
        assertNull(shadowOf(activity).nextStartedActivity)
        settle()
        activity.showGameAd()
        // The game page carries the user id as the app id, an underscore and the device id.
        val url = shadowOf(activity).nextStartedActivity.data.toString()
        assertTrue(url.contains("userId=${Constants.appId}_${DeviceIdUtil.createDeviceId(activity)}"))
    }

    @Test
    fun homeKeyIsLoggedOnlyWhileResumed() {
        launch()
        // Only the reason "homekey" counts; "recentapps" is ignored.
        val home = { reason: String -> activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason)); settle() }
        home("recentapps")
        home("homekey")
        assertEquals(1, events().count { it == "main/home_clicked" })
        // While paused, a home key is not logged.
        controller!!.pause()
        home("homekey")
        assertEquals(1, events().count { it == "main/home_clicked" })
        controller!!.resume()
    }

    @Test
    fun permissionsAreAskedAtMostOnceInTenMinutesAndThreeHundredTimes() {
        launch()
        // The launch made the first request, for five permissions, and counted it.
        assertEquals(1, HBMMKV.getInt(PermissionManager.MMKV_REQUEST_PERMISSION_COUNT, 0))
        assertEquals(5, shadowOf(activity).lastRequestedPermission.requestedPermissions.size)
        // An immediate second try is refused because the last request was too recent.
        assertFalse(PermissionManager.tryToRequestPermission(activity))
        // A last-request time of 0 puts the interval long past, so the request goes through and
        // the count rises to 2.
        HBMMKV.putLong(PermissionManager.MMKV_LAST_REQUEST_PERMISSION_TIME, 0)
        assertTrue(PermissionManager.tryToRequestPermission(activity))
        assertEquals(2, HBMMKV.getInt(PermissionManager.MMKV_REQUEST_PERMISSION_COUNT, 0))
        HBMMKV.putLong(PermissionManager.MMKV_LAST_REQUEST_PERMISSION_TIME, 0)
        // At a count of 300 the request is refused even though the interval has passed.
        HBMMKV.putInt(PermissionManager.MMKV_REQUEST_PERMISSION_COUNT, 300)
        assertFalse(PermissionManager.tryToRequestPermission(activity))
    }

    @Test
    fun upgradeIsOfferedOnlyForANewerVersion() {
        launch()
        // The server's default version is not newer, so no upgrade dialog appears.
        assertNull(ShadowDialog.getLatestDialog())
        closeActivity()
        // With version code 6 the message reads 1.0.6, and confirming opens that version's apk
        // from the server.
        server.latestVersionCode = 6
        launch()
        assertEquals("发现新版本1.0.6\n修复已知问题", latestDialogText(R.id.messageTextView))
        clickDialog(R.id.confirmTextView)
        assertEquals(server.baseUrl + "/download/guessmusic-6.apk", shadowOf(activity).nextStartedActivity.data.toString())
    }
}
