/*
 * Hosts the app's three tab pages in a ViewPager kept in step with a bottom navigation bar, and
 * runs every ad shown from this screen: a launch splash overlay, an interstitial on exit, reward
 * videos for child pages, and a FoxCustomerTm game ad. onCreate builds the tabs, then either shows
 * the policy alert or starts the splash ad, which races a 3-second timeout message sent through
 * handler to handleMessage. Whichever ends the splash first wins, because hideSplashAdContainer
 * runs only once and clears pending handler messages. Back presses return to the music tab first,
 * then may show an interstitial, otherwise need a second press within 3 seconds. Listener and
 * receiver registrations are paired across onCreate/onDestroy and onResume/onPause.
 */
package com.welvimex.guessmusic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import com.healthbox.cnadunion.AdStatusListener
import com.healthbox.cnadunion.HBAdConfigManager
import com.healthbox.cnadunion.adtype.HBAdLoadListener
import com.healthbox.cnadunion.adtype.interstitial.HBInterstitialAd
import com.healthbox.cnadunion.adtype.interstitial.HBInterstitialAdListener
import com.healthbox.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.healthbox.cnadunion.adtype.rewardvideo.HBRewardVideoAd
import com.healthbox.cnadunion.adtype.rewardvideo.HBRewardVideoAdListener
import com.healthbox.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.healthbox.cnadunion.adtype.splash.HBSplashAd
import com.healthbox.cnadunion.adtype.splash.HBSplashAdListener
import com.healthbox.cnadunion.adtype.splash.HBSplashAdManager
import com.healthbox.cnframework.analytics.HBAnalytics
import com.healthbox.cnframework.mmkv.HBMMKV
import com.healthbox.cnframework.utils.HBHandler
import com.mediamain.android.view.FoxCustomerTm
import com.mediamain.android.view.interfaces.FoxNsTmListener
import com.mediamain.android.view.video.bean.FoxResponseBean
import com.welvimex.guessmusic.Constants.adPlacementBackToLaunchInterstitial
import com.welvimex.guessmusic.Constants.adPlacementRewardVideo
import com.welvimex.guessmusic.Constants.adPlacementSplash
import com.welvimex.guessmusic.common.AdEnableEvent
import com.welvimex.guessmusic.common.alert.PolicyAlert
import com.welvimex.guessmusic.common.utils.DeviceIdUtil
import com.welvimex.guessmusic.modules.me.MeFragment
import com.welvimex.guessmusic.modules.music.MusicFragment
import com.welvimex.guessmusic.modules.permission.PermissionManager
import com.welvimex.guessmusic.modules.task.DailyTaskFragment
import com.welvimex.guessmusic.modules.upgrade.UpgradeManager

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus

class MainActivity : BaseActivity(), HBHandler.IHandler {
    /**
     * Maps each TAB_* constant to its pager position; onCreate fills it in insertion order, so
     * positions follow the order the fragments are added.
     */
    private val tabIndexPosition = mutableMapOf<String, Int>()
    private val fragments = mutableListOf<Fragment>()
    /**
     * Delivers the splash timeout message to handleMessage and also runs the delayed reset of
     * backClicked.
     */
    private val handler = HBHandler(this)
    /**
     * True for 3 seconds after a first back press on the music tab; a second press in that window
     * exits.
     */
    private var backClicked = false
    /**
     * Percent chance, from 0 to 100, that an exit back press tries the interstitial; see
     * backInterstitialEnable.
     */
    private var backInterstitialRate = 0
    private var splashAd: HBSplashAd? = null
    private var interstitialAd: HBInterstitialAd? = null
    /**
     * Set once a splash ad has loaded, so the timeout message no longer cuts the ad off and the
     * ad's own dismiss callback hides the overlay instead.
     */
    private var splashAdHasLoaded = false
    /**
     * One-shot guard: once set, hideSplashAdContainer and a late splash onSucceed both return at
     * once.
     */
    private var splashAdContainerHided = false
    var adStatusListener: AdStatusListener? = null

    companion object {
        /**
         * Milliseconds the launch waits for a splash ad before the overlay is hidden anyway.
         */
        private const val DURATION_SPLASH_AD_TIME_OUT = 3000
        private const val TAG = "MainActivity"
        const val TAB_MUSIC = "TAB_MUSIC"
        const val TAB_TASK = "TAB_TASK"
        const val TAB_ME = "TAB_ME"
        /**
         * This key and the next are stored in MMKV, so the one-time analytics events they guard
         * fire only on the first focus and the first launch, not on every onCreate.
         */
        private const val MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_FOCUSED = "MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_FOCUSED"
        private const val MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_LAUNCH = "MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_LAUNCH"
        private const val MESSAGE_HIDE_SPLASH_AD_CONTAINER = 1000
    }

    /**
     * Only the splash timeout is handled here; if an ad already loaded, the message is ignored so
     * the ad keeps the overlay.
     */
    override fun handleMessage(message: Message) {
        if (splashAdHasLoaded) {
            return
        }
        if (message.what == MESSAGE_HIDE_SPLASH_AD_CONTAINER) {
            hideSplashAdContainer {

            }
        }
    }

    /**
     * Loads an interstitial for the placement and shows it as soon as it arrives. Each ad event is
     * logged twice, once under a vendor-specific category and once under plain "ad".
     * failedListener runs on both a load failure and a show failure, so a caller that passes the
     * same action for close and fail always gets it.
     */
    fun showInterstitialAd(adPlacement: String, closeListener: (() -> Unit)? = null, failedListener: (() -> Unit)? = null) {
        HBAnalytics.logEvent(this, "ad", adPlacement, "load")
        HBInterstitialAdManager.loadAd(this, adPlacement, object : HBAdLoadListener<HBInterstitialAd> {
            override fun onSucceed(ad: HBInterstitialAd) {
                // Releases the interstitial from an earlier call before keeping the new one, so
                // only one is held at a time.
                interstitialAd?.release()
                interstitialAd = ad
                interstitialAd?.show(object : HBInterstitialAdListener {
                    override fun onAdFailed(message: String) {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, "failed")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, "failed")
                        failedListener?.invoke()
                    }

                    override fun onAdClosed() {
                        // Preloads the next ad for this placement after closing, so a later
                        // existValidAd check can succeed.
                        HBInterstitialAdManager.preloadAd(this@MainActivity, adPlacement)
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, "closed")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, "closed")
                        closeListener?.invoke()
                    }

                    override fun onAdViewed() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, "viewed")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, "viewed")
                    }

                    override fun onAdClicked() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, "clicked")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, "clicked")
                    }
                }, this@MainActivity)
            }

            override fun onFailed(message: String) {
                // A load failure also triggers a preload, giving the next attempt a chance at a
                // ready ad.
                HBInterstitialAdManager.preloadAd(this@MainActivity, adPlacement)
                HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, "failed")
                failedListener?.invoke()
            }

        })
    }

    /**
     * Fades the splash overlay from alpha 1 to 0 over 300 ms, then sets it to GONE, runs action
     * and starts the upgrade check. The flag is set before the animation starts, so calls made
     * during the fade return at once.
     */
    private fun hideSplashAdContainer(action: (() -> Unit)?) {
        if (splashAdContainerHided) {
            return
        }
        splashAdContainerHided = true
        // Removes every pending message and callback on handler, including the splash timeout, so
        // the timeout cannot fire after the overlay is gone.
        handler.removeCallbacksAndMessages(null)

        ValueAnimator.ofFloat(1f, 0f).apply {
            addUpdateListener {
                val alpha = it.animatedValue as Float
                splashAdContainer.alpha = alpha
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    splashAdContainer.visibility = View.GONE
                    action?.invoke()
                    UpgradeManager.checkUpgrade(this@MainActivity)
                }
            })
            duration = 300
            start()
        }
    }

    /**
     * Draws r uniformly from 1..100 and passes when r is at most the rate. For example, a rate of
     * 30 passes for r = 1..30, a 30% chance; at the initial 0 it never passes.
     */
    private fun backInterstitialEnable(): Boolean {
        val r = (1..100).random()
        return r <= backInterstitialRate
    }

    override fun onBackPressed() {
        // On any tab but music, back only scrolls to the music tab and consumes the press.
        if (viewPager.currentItem != getTabPosition(TAB_MUSIC)) {
            viewPager.setCurrentItem(getTabPosition(TAB_MUSIC), true)
            return
        }

        // The interstitial is tried only when the placement is enabled and the random rate check
        // passes.
        if (HBInterstitialAdManager.isAdPlacementEnable(adPlacementBackToLaunchInterstitial) && backInterstitialEnable()) {
            HBAnalytics.logEvent(this, "ad", adPlacementBackToLaunchInterstitial, "load")
            // The ad is shown only if one is already valid. Close and failure both finish the
            // activity, so the exit never waits on an ad. With no valid ad, one is preloaded and
            // the press falls through to the double-press check.
            if (HBInterstitialAdManager.existValidAd(adPlacementBackToLaunchInterstitial)) {
                showInterstitialAd(adPlacementBackToLaunchInterstitial, {
                    this@MainActivity.finish()
                }, {
                    this@MainActivity.finish()
                })
                return
            } else {
                HBInterstitialAdManager.preloadAd(this, adPlacementBackToLaunchInterstitial)
            }
        }
        // Second press inside the 3-second window: the default back handling runs.
        if (backClicked) {
            super.onBackPressed()
            return
        }
        backClicked = true
        // Clears the flag after 3000 ms, so a second press arriving later counts as a first press
        // again.
        handler.postDelayed({
                backClicked = false
        }, 1000 * 3L)
        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show()
    }

    private fun loadSplashAd(action: () -> Unit) {
        HBAnalytics.logEvent(this, "ad", adPlacementSplash, "load")
        // A load failure hides the overlay and runs action. On success the ad fills
        // splashAdContainer and its dismissal hides the overlay.
        HBSplashAdManager.loadAd(this, adPlacementSplash, object : HBAdLoadListener<HBSplashAd> {
            override fun onFailed(message: String) {
                hideSplashAdContainer(action)
            }

            override fun onSucceed(ad: HBSplashAd) {
                // If the timeout already hid the overlay, a late ad is not shown.
                if (splashAdContainerHided) {
                    return
                }
                splashAdHasLoaded = true
                splashAd = ad
                splashAd?.show(splashAdContainer, object : HBSplashAdListener {
                    override fun onAdDismissed(dismissedType: HBSplashAdListener.DismissedType, message: String) {
                        // Maps the dismiss reason to an analytics label: a skip, the countdown
                        // ending, or anything else. Each label is logged per vendor and under
                        // "ad".
                        when (dismissedType) {
                            HBSplashAdListener.DismissedType.SKIP -> {
                                HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacementSplash, "skipped")
                                HBAnalytics.logEvent(this@MainActivity, "ad", adPlacementSplash, "skipped")
                            }
                            HBSplashAdListener.DismissedType.TIME_OVER -> {
                                HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacementSplash, "time_over")
                                HBAnalytics.logEvent(this@MainActivity, "ad", adPlacementSplash, "time_over")
                            }
                            else -> {
                                HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacementSplash, "dismissed_other")
                                HBAnalytics.logEvent(this@MainActivity, "ad", adPlacementSplash, "dismissed_other")
                            }
                        }
                        // Every dismiss type ends the splash, so the overlay cannot stay up after
                        // the ad leaves.
                        hideSplashAdContainer(action)
                    }

                    override fun onAdClicked() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacementSplash, "clicked")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacementSplash, "clicked")
                    }

                    override fun onAdViewed() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacementSplash, "viewed")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacementSplash, "viewed")
                    }
                })
            }
        })
    }

    private fun getTabPosition(tab: String) : Int {
        // An unknown tab maps to position 0, the first page.
        return tabIndexPosition[tab] ?: 0
    }

    /**
     * 直接调用该方法（任意子Fragment）切换底部栏，目前支持：TAB_MUSIC、TAB_TASK、TAB_ME
     */
    fun jumpToTab(tab : String){
        // Setting selectedItemId fires the navigation listener set in onCreate, which moves the
        // pager. A string that matches no tab constant changes nothing.
        when(tab){
            TAB_MUSIC -> {
                bottomNavigationView.selectedItemId = R.id.navigation_music
            }
            TAB_TASK -> {
                bottomNavigationView.selectedItemId = R.id.navigation_job
            }
            TAB_ME -> {
                bottomNavigationView.selectedItemId = R.id.navigation_me
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fragments.apply {
            // FragmentPagerAdapter tags its fragments "android:switcher:<viewPagerId>:<itemId>",
            // so after recreation the restored fragment is reused instead of adding a duplicate.
            // The lookup uses fragments.size as the item id, which getItemId returns as well.
            val musicFragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${fragments.size}")
            // Each tab's position is the list size just before its add: music 0, task 1, me 2.
            tabIndexPosition.put(TAB_MUSIC, size)
            add(musicFragment ?: MusicFragment())
            val taskFragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${fragments.size}")
            tabIndexPosition.put(TAB_TASK, size)
            add(taskFragment ?: DailyTaskFragment())
            val meFragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${fragments.size}")
            tabIndexPosition.put(TAB_ME, size)
            add(meFragment ?: MeFragment())
        }
        // With this behavior only the visible page reaches the resumed state; the other pages stay
        // started.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            // Item ids are positions, the same ids the lookup in onCreate builds its tags from, so
            // restored fragments are found again.
            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            // A fragment not in the list reports POSITION_NONE, so the pager drops it when the
            // data set changes; a listed fragment keeps its index.
            override fun getItemPosition(obj: Any): Int {
                if (obj is Fragment) {
                    val index = fragments.indexOf(obj)
                    return if (index == -1) {
                        POSITION_NONE
                    } else {
                        index
                    }
                }
                return super.getItemPosition(obj)
            }
        }
        // The limit is the page count minus one, 2 for three tabs, so every page stays attached
        // while the user switches.
        viewPager.offscreenPageLimit = fragments.size - 1
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // A swipe updates the navigation selection. Its listener then sets currentItem to the
            // position the pager already shows.
            override fun onPageSelected(position: Int) {
                if (position == getTabPosition(TAB_MUSIC)) {
                    bottomNavigationView.selectedItemId = R.id.navigation_music
                } else if (position == getTabPosition(TAB_TASK)) {
                    bottomNavigationView.selectedItemId = R.id.navigation_job
                } else if (position == getTabPosition(TAB_ME)) {
                    bottomNavigationView.selectedItemId = R.id.navigation_me
                }
            }
        })
        // A null tint list leaves the menu icons in their own drawable colors.
        bottomNavigationView.itemIconTintList = null
        bottomNavigationView.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.navigation_music -> {
                    viewPager.currentItem = getTabPosition(TAB_MUSIC)
                }
                R.id.navigation_job -> {
                    viewPager.currentItem = getTabPosition(TAB_TASK)
                }
                R.id.navigation_me -> {
                    viewPager.currentItem = getTabPosition(TAB_ME)
                }
            }
            // Returning true marks the tapped item as selected.
            true
        }
        // Only when the policy is not yet agreed and ads are disabled, the alert shows and the
        // overlay is hidden with no splash ad and no permission request.
        if (!HBMMKV.getBoolean("MMKV_HAS_AGREED_POLICY", false) && !HBAdConfigManager.adEnable) {
            showDialog(PolicyAlert(this))
            hideSplashAdContainer(null)
        } else {
            if (HBSplashAdManager.isAdPlacementEnable(adPlacementSplash)) {
                loadSplashAd {

                }
                // Starts the timeout race: if no splash ad has loaded after
                // DURATION_SPLASH_AD_TIME_OUT ms, handleMessage hides the overlay.
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_SPLASH_AD_CONTAINER, DURATION_SPLASH_AD_TIME_OUT.toLong())
            } else {
                hideSplashAdContainer {

                }
            }
            PermissionManager.tryToRequestPermission(this)
        }
        // Preloads the exit interstitial so onBackPressed can find a valid ad later.
        if (HBInterstitialAdManager.isAdPlacementEnable(adPlacementBackToLaunchInterstitial)) {
            HBInterstitialAdManager.preloadAd(this, adPlacementBackToLaunchInterstitial)
        }
        if (HBAdConfigManager.adEnable) {
            updateGameAd()
        }

        // The first-launch event is logged once, then the stored flag turns false and stays false
        // on later launches.
        if (HBMMKV.getBoolean(MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_LAUNCH, true)) {
            HBMMKV.putBoolean(MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_LAUNCH, false)
            HBAnalytics.logEvent(this, "walk_launch", "walk_launch", "main")
        }

        // When ads start out disabled, this listener waits for them to be enabled. It then loads
        // the game ad and posts AdEnableEvent on the default EventBus so subscribers can react.
        if (!HBAdConfigManager.adEnable)  {
            adStatusListener = object : AdStatusListener {
                override fun onAdEnabled() {
                    updateGameAd()
                    EventBus.getDefault().post(AdEnableEvent())
                }
            }
            adStatusListener?.let {
                HBAdConfigManager.adStatusListeners.add(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener from the shared list added to in onCreate, so the list stops
        // holding this activity after it is destroyed.
        adStatusListener?.let { HBAdConfigManager.adStatusListeners.remove(it) }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay balanced.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init()

        // Registered while resumed, so Home presses are counted only while this screen is in
        // front.
        registerReceiver(receiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // The first window focus is logged once per install, using the same stored-flag
            // pattern as the first-launch event.
            if (HBMMKV.getBoolean(MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_FOCUSED, true)) {
                HBMMKV.putBoolean(MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_FOCUSED, false)
                HBAnalytics.logEvent(this, "walk_launch", "walk_launch", "focused")
            }
        }
    }

    /**
     * A single receiver instance, so onPause unregisters the same object that onResume registered.
     */
    var receiver: HomeReceiver = HomeReceiver()

    /**
     * Logs a Home key press when the close-system-dialogs broadcast carries the reason "homekey".
     * As a nested class rather than an inner one, it holds no reference to the activity.
     */
    class HomeReceiver:BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {//Intent.ACTION_CLOSE_SYSTEM_DIALOGS 关闭系统对话框.
                val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                if (reason == SYSTEM_DIALOG_REASON_HOME_KEY) {
                    context?.let {
                        HBAnalytics.logEvent(it, "main", "home_clicked")
                    }
                }
            }
        }
        companion object {
            const val SYSTEM_DIALOG_REASON_KEY = "reason"
            const val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"
        }
    }

    /**
     * 视频、游戏广告粘性激励视频
     * desc:请使用事件/功能名：如：task/me/music/launch/game
     */
    fun loadRewardVideoAd(desc:String, adPlacement: String = adPlacementRewardVideo, verifyAndCloseListener: (() -> Unit)? = null) {
        // When the placement is disabled, the callback runs at once with no ad shown.
        if (!HBRewardVideoAdManager.isAdPlacementEnable(adPlacement)) {
            verifyAndCloseListener?.invoke()
            return
        }
        Toast.makeText(this, "加载中，请稍等", Toast.LENGTH_SHORT).show()
        HBAnalytics.logEvent(this, "ad", adPlacement, desc + "_load")
        // A load failure shows a toast and logs an error but never calls verifyAndCloseListener,
        // so the caller gets no reward.
        HBRewardVideoAdManager.loadAd(this, adPlacement, object : HBAdLoadListener<HBRewardVideoAd> {
            override fun onFailed(message: String) {
                Toast.makeText(this@MainActivity, "视频播放失败，请稍后重试。", Toast.LENGTH_LONG).show()
                HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, desc + "_error")
            }

            override fun onSucceed(ad: HBRewardVideoAd) {
                ad.show(object : HBRewardVideoAdListener {
                    // Each show gets its own listener object, so the reward flag starts false for
                    // every video.
                    var adVerify = false
                    override fun onAdViewed() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, desc + "_viewed")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, desc + "_viewed")
                    }
                    override fun onVideoComplete() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, desc + "_completed")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, desc + "_completed")
                    }
                    override fun onAdClicked() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, desc + "_clicked")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, desc + "_clicked")
                    }
                    override fun onAdFailed(message: String) {
                        Toast.makeText(this@MainActivity, "视频播放失败，请稍后重试。", Toast.LENGTH_LONG).show()
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, desc + "_error")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, desc + "_error")
                    }
                    /**
                     * @Description: 激励回调
                     */
                    override fun onRewardVerify() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, desc + "_reward_verify")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, desc + "_reward_verify")
                        adVerify = true
                    }
                    override fun onAdClose() {
                        HBAnalytics.logEvent(this@MainActivity, "ad_${ad.adInfo.adVendorTypeName}", adPlacement, desc + "_closed")
                        HBAnalytics.logEvent(this@MainActivity, "ad", adPlacement, desc + "_closed")
                        // The callback runs only when the ad closes after a reward was verified;
                        // closing early, or a show failure, gives no callback.
                        if (adVerify){
                            verifyAndCloseListener?.invoke()
                        }
                    }
                }, this@MainActivity)

            }
        })
    }




    /**
     * Parsed from the latest game ad response; null until one arrives, and showGameAd does nothing
     * while it is null.
     */
    private var dataBean: FoxResponseBean.DataBean? = null

    var foxCustomerTm: FoxCustomerTm? = null

    /**
     * Reports the click first, then opens the ad's activityUrl through the same FoxCustomerTm
     * instance.
     */
    fun showGameAd() {
        if (dataBean == null) {
            return
        }
        foxCustomerTm?.adClicked()
        foxCustomerTm?.openFoxActivity(dataBean?.activityUrl)
    }

    /**
     * Each call builds a new FoxCustomerTm and replaces the old one. The user key is appId plus
     * the logged-in user's id, or else a device id from DeviceIdUtil: the IMEI-based one when an
     * IMEI is available, the generated one otherwise.
     */
    fun updateGameAd() {
        if (HBAdConfigManager.adEnable) {
            foxCustomerTm = FoxCustomerTm(this)
            foxCustomerTm?.setAdListener(object : FoxNsTmListener {
                override fun onReceiveAd(result: String?) {
                    try {
                        // A parse failure is swallowed, so dataBean keeps whatever value it held
                        // before.
                        dataBean = Gson().fromJson<FoxResponseBean.DataBean>(result, FoxResponseBean.DataBean::class.java)
                    } catch (e: Exception) {

                    }
                }

                override fun onFailedToReceiveAd(code: Int, message: String?) {

                }

                override fun onAdActivityClose(s: String?) {
                }
            })
            if (UserInfoManager.isLogin) {
                foxCustomerTm?.loadAd(Constants.tuiyaId, "${Constants.appId}_${UserInfoManager.userInfo.id}")
            } else {
                val imei = DeviceIdUtil.getIMEI(this)
                if (imei.isNullOrEmpty()) {
                    foxCustomerTm?.loadAd(Constants.tuiyaId, "${Constants.appId}_${DeviceIdUtil.createDeviceId(this)}")
                } else {
                    foxCustomerTm?.loadAd(Constants.tuiyaId, "${Constants.appId}_${DeviceIdUtil.createImeiDeviceId(this)}")
                }
            }
            // Exposure is reported right after the load request, without waiting for onReceiveAd.
            foxCustomerTm?.adExposed()
        }
    }
}
