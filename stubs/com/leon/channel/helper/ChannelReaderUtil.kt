// Stand-in for the channel reader library: the channel is the "CHANNEL" meta-data of the
// application, or null when the package names none.
package com.leon.channel.helper

import android.content.Context
import android.content.pm.PackageManager

object ChannelReaderUtil {
    fun getChannel(context: Context): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get("CHANNEL")?.toString()
    }
}
