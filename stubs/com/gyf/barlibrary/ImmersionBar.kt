// Stand-in for the ImmersionBar library: the calls the app makes, done with the platform's own
// system-UI flags (a light status bar with dark icons).
package com.gyf.barlibrary

import android.app.Activity
import android.view.View

class ImmersionBar private constructor(private val activity: Activity) {
    private var darkFont = false

    companion object {
        fun with(activity: Activity) = ImmersionBar(activity)
    }

    fun statusBarDarkFont(darkFont: Boolean): ImmersionBar {
        this.darkFont = darkFont
        return this
    }

    fun init() {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = if (darkFont) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
