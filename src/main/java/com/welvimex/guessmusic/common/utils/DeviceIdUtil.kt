package com.welvimex.guessmusic.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import com.healthbox.cnframework.mmkv.HBMMKV
import java.security.MessageDigest
import java.util.UUID

object DeviceIdUtil {
    private const val MMKV_DEVICE_ID = "MMKV_DEVICE_ID"

    /**
     * Empty when the IMEI can't be read, e.g. without the phone-state permission.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(context: Context): String {
        // A SecurityException, or any other failure or a null id, gives an empty string.
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Made once per install and kept, so every later call returns the same id.
     */
    fun createDeviceId(context: Context): String {
        // A stored id wins, so a UUID is made only on the first call after install or after data
        // is cleared.
        HBMMKV.getString(MMKV_DEVICE_ID, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        HBMMKV.putString(MMKV_DEVICE_ID, deviceId)
        return deviceId
    }

    /**
     * The MD5 of the IMEI, or empty when the IMEI can't be read.
     */
    fun createImeiDeviceId(context: Context): String {
        val imei = getIMEI(context)
        if (imei.isEmpty()) return ""
        // Lowercase hex with two digits per byte: MD5's 16 bytes give 32 characters.
        return MessageDigest.getInstance("MD5").digest(imei.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
