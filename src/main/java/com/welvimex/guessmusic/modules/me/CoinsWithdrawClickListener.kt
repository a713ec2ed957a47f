/*
 * Shows a confirm dialog with the user's current coin total and exchange rate. The dialog goes
 * through the activity's showDialog queue, so it waits behind any dialog that is already open.
 */
package com.welvimex.guessmusic.modules.me

import android.view.View
import com.welvimex.guessmusic.UserInfoManager
import com.welvimex.guessmusic.common.view.SimpleAlert

/**
 * Asks before exchanging the coins for cash; the exchange runs only once confirmed.
 */
class CoinsWithdrawClickListener(val fragment: MeFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val userInfo = UserInfoManager.userInfo
        val alert = SimpleAlert(
            fragment.activity,
            "将${userInfo.totalCoins}金币兑换为现金（${userInfo.coinsToMoneyExchangeRate}金币=1元）？",
            "确定兑换",
            "取消"
        )
        // The exchange action is handed this listener and runs only on confirm; cancel just
        // dismisses.
        alert.setConfirmListener(CoinsWithdrawRewardAction(this))
        fragment.activity.showDialog(alert)
    }
}
