package com.welvimex.guessmusic.common.alert

import android.app.Activity
import com.healthbox.cnadunion.HBAdConfigManager
import com.healthbox.cnframework.mmkv.HBMMKV
import com.welvimex.guessmusic.common.view.SimpleAlert
import com.welvimex.guessmusic.modules.permission.PermissionManager

/**
 * Agreeing stores the flag MainActivity reads at start, turns ads on and only then asks for
 * permissions; disagreeing closes the app.
 */
class PolicyAlert(activity: Activity) : SimpleAlert(
    activity,
    "欢迎使用猜歌赚钱！请阅读并同意《用户协议》和《隐私政策》，我们会按照政策使用设备信息，为您提供猜歌、奖励和提现服务。",
    "同意",
    "不同意"
) {
    init {
        // Back and outside taps can't skip the choice; only the two buttons close the alert.
        setCancelable(false)
        setConfirmListener {
            // Stored first, so that at a later start GuessMusicApplication turns ads on by itself.
            HBMMKV.putBoolean("MMKV_HAS_AGREED_POLICY", true)
            HBAdConfigManager.adEnable = true
            PermissionManager.tryToRequestPermission(activity)
        }
        // Runs after SimpleAlert has dismissed the alert. Agreement is not stored, so the alert
        // comes again next time.
        cancelListener = {
            activity.finish()
        }
    }
}
