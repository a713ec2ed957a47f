/*
 * Compile-time constants: an app id string and five ad placement names, each a plain string key,
 * plus one numeric slot id.
 */
package com.welvimex.guessmusic

object Constants {
    const val appId = "guessmusic"
    const val adPlacementSplash = "Splash"
    const val adPlacementBackToLaunchInterstitial = "BackToLaunchInterstitial"
    const val adPlacementInterstitial = "Interstitial"
    const val adPlacementRewardVideo = "RewardVideo"
    const val adPlacementMusicBottomExpress = "MusicBottomExpress"

    /**
     * The game-ad slot FoxCustomerTm.loadAd takes.
     */
    const val tuiyaId = 1001
}
