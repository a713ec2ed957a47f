// Stand-in for the healthbox framework's application base class: keeps the application context
// that the framework helpers and the app read.
package com.healthbox.cnframework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

open class HBApplication : Application() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
