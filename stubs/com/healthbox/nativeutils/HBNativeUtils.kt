// Stand-in for the healthbox native request signer: the sign is the MD5 of the parameters sorted by
// name and joined as "name=value&...", computed here in Kotlin instead of a native library.
package com.healthbox.nativeutils

import android.content.Context
import java.security.MessageDigest

object HBNativeUtils {
    fun getEncodeRequestString(parameters: Map<String, String>, context: Context?): String {
        val text = parameters.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
