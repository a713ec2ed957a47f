// Stand-in for the healthbox ad union's configuration: the ads-enabled switch and its listeners, and
// in place of the ad server's remote config, the placements that are switched off, that get no
// fill, that fail when shown, and how long a fill takes.
package com.healthbox.cnadunion

object HBAdConfigManager {
    val adStatusListeners = mutableListOf<AdStatusListener>()
    val disabledPlacements = mutableSetOf<String>()
    val unfilledPlacements = mutableSetOf<String>()
    val failingPlacements = mutableSetOf<String>()
    var fillDelayMillis = 0L

    /**
     * Turning ads on tells every listener once.
     */
    var adEnable = false
        set(value) {
            val turnedOn = value && !field
            field = value
            if (turnedOn) {
                adStatusListeners.toList().forEach { it.onAdEnabled() }
            }
        }
}
