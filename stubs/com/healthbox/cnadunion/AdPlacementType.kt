// Stand-in for the healthbox ad union's placement types; typeId is the value the game's server
// sends as a red package's or a sign-in day's adType.
package com.healthbox.cnadunion

enum class AdPlacementType(val typeId: Int) {
    SPLASH(1),
    INTERSTITIAL(2),
    REWARD_VIDEO(3),
    EXPRESS(4)
}
