// Stand-in for the healthbox framework's handler: a main-looper Handler that hands each message to
// its owner, held weakly so a pending message never keeps the owner alive.
package com.healthbox.cnframework.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

class HBHandler(handler: IHandler) : Handler(Looper.getMainLooper()) {
    interface IHandler {
        fun handleMessage(message: Message)
    }

    private val owner = WeakReference(handler)

    override fun handleMessage(msg: Message) {
        owner.get()?.handleMessage(msg)
    }
}
