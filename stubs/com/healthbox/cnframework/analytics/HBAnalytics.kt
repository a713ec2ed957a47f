// Stand-in for the healthbox analytics service: every event and reported exception goes to the log
// under the tag "HBAnalytics" instead of a remote collector.
package com.healthbox.cnframework.analytics

import android.content.Context
import android.util.Log

object HBAnalytics {
    const val TAG = "HBAnalytics"

    fun logEvent(context: Context, vararg names: String) {
        Log.i(TAG, names.joinToString("/"))
    }
}

fun Throwable.reportException() {
    Log.e(HBAnalytics.TAG, "exception", this)
}
