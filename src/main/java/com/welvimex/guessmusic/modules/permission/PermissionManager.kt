/*
 * Decides whether to show the system dialog for phone-state, storage and location permissions, and
 * limits how often it appears. On API 23 and up it checks all five permissions, and if any is
 * missing it reads the last request time and a request count from HBMMKV. It asks only when more
 * than ten minutes have passed and fewer than 300 requests were made. It returns true only when a
 * request was issued, and the result comes back to the activity under PERMISSION_REQUEST_CODE.
 */
package com.welvimex.guessmusic.modules.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.PermissionChecker

import com.healthbox.cnframework.mmkv.HBMMKV

object PermissionManager{
    /**
     * Request code handed to requestPermissions so the activity can match the result callback.
     */
    const val PERMISSION_REQUEST_CODE = 1000
    /**
     * HBMMKV key holding the epoch milliseconds of the last issued request.
     */
    const val MMKV_LAST_REQUEST_PERMISSION_TIME = "MMKV_LAST_REQUEST_PERMISSION_TIME"
    /**
     * HBMMKV key counting issued requests; it goes up by one per request.
     */
    const val MMKV_REQUEST_PERMISSION_COUNT = "MMKV_REQUEST_PERMISSION_COUNT"

    fun tryToRequestPermission(activity:Activity): Boolean {
        // 6.0才用动态权限
        if (Build.VERSION.SDK_INT < 23) {
            return false
        }
        val phoneRes = PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
        val storeRes1 = PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val storeRes2 = PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        val locationRes1 = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationRes2 = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        // A single missing permission is enough to reach the throttled path, which then asks for
        // all five again.
        if (phoneRes == PackageManager.PERMISSION_GRANTED && storeRes1 == PackageManager.PERMISSION_GRANTED
                    && storeRes2 == PackageManager.PERMISSION_GRANTED && locationRes1 == PackageManager.PERMISSION_GRANTED
                    && locationRes2 == PackageManager.PERMISSION_GRANTED) {
            return false
        } else {
            // Default 0 makes the elapsed time huge, so the very first request passes the time
            // check.
            val time = HBMMKV.getLong(MMKV_LAST_REQUEST_PERMISSION_TIME, 0L)
            val count = HBMMKV.getInt(MMKV_REQUEST_PERMISSION_COUNT, 0)
            // Example: last request at t and a call at t+9 min gives 540000, which is not above
            // 600000, so it returns false; once count reaches 300 it always returns false.
            if (System.currentTimeMillis() - time > 10 * 60 * 1000 && count < 300) {
                // Time and count are saved before the dialog opens, so a repeat call within ten
                // minutes is throttled.
                HBMMKV.putLong(MMKV_LAST_REQUEST_PERMISSION_TIME, System.currentTimeMillis())
                HBMMKV.putInt(MMKV_REQUEST_PERMISSION_COUNT, count + 1)
                activity.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_CODE)
                return true
            }

            return false
        }
    }


}
