// Stand-in for the healthbox display helper: dp to pixels by the display density.
package com.healthbox.cnframework.utils

import android.content.Context

object HBDisplayUtil {
    fun dp2Px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
