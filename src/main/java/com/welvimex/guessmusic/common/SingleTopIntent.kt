package com.welvimex.guessmusic.common

import android.content.Context
import android.content.Intent

/**
 * Opens cls without stacking a second copy when it is already on top.
 */
class SingleTopIntent(context: Context, cls: Class<*>) : Intent(context, cls) {
    init {
        // The flag is added rather than set, so flags the caller adds later keep it.
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
    }
}
