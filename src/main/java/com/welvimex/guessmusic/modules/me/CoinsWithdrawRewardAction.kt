/*
 * Runs the coins-to-cash exchange. When the reward-video placement is enabled, it hands
 * UserRequestHelper.coinsWithCash() to the activity's reward-video loader as that ad's callback.
 * Otherwise it sends the exchange request at once.
 */
package com.welvimex.guessmusic.modules.me

import com.healthbox.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.welvimex.guessmusic.Constants
import com.welvimex.guessmusic.request.UserRequestHelper

class CoinsWithdrawRewardAction(private val listener: CoinsWithdrawClickListener): () -> Unit {
    override fun invoke() {
        if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
            listener.fragment.activity.loadRewardVideoAd("coins_withdraw_cash",
                Constants.adPlacementRewardVideo
            ) {
                UserRequestHelper.coinsWithCash()
            }
        } else {
            UserRequestHelper.coinsWithCash()
        }
    }
}
