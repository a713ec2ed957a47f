// Stand-in for the healthbox MMKV wrapper: the same key-value calls, kept in SharedPreferences.
package com.healthbox.cnframework.mmkv

import android.content.Context
import android.content.SharedPreferences
import com.healthbox.cnframework.HBApplication

object HBMMKV {
    private val preferences: SharedPreferences
        get() = HBApplication.context.getSharedPreferences("hb_mmkv", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)
    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    fun getInt(key: String, defaultValue: Int) = preferences.getInt(key, defaultValue)
    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
    fun getLong(key: String, defaultValue: Long) = preferences.getLong(key, defaultValue)
    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
}
