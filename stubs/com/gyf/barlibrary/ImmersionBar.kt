// Stand-in for the ImmersionBar package the app imports (com.gyf.barlibrary): it hands the calls
// the app makes on to the served ImmersionBar library (com.gyf.immersionbar).
package com.gyf.barlibrary

import android.app.Activity

class ImmersionBar private constructor(private val bar: com.gyf.immersionbar.ImmersionBar) {
    companion object {
        fun with(activity: Activity) = ImmersionBar(com.gyf.immersionbar.ImmersionBar.with(activity))
    }

    fun statusBarDarkFont(darkFont: Boolean): ImmersionBar {
        bar.statusBarDarkFont(darkFont)
        return this
    }

    fun init() = bar.init()
}
