package com.welvimex.guessmusic

import com.healthbox.cnadunion.HBAdConfigManager
import com.healthbox.cnframework.HBApplication
import com.healthbox.cnframework.mmkv.HBMMKV

open class GuessMusicApplication : HBApplication() {
    override fun onCreate() {
        super.onCreate()
        // Ads stay off until the privacy policy is agreed; PolicyAlert turns them on then.
        if (HBMMKV.getBoolean("MMKV_HAS_AGREED_POLICY", false)) {
            HBAdConfigManager.adEnable = true
        }
        // Fetched at every start, for visitors as well as logged-in users, so the stored user is
        // refreshed.
        UserInfoManager.fetchUserInfo()
    }
}
