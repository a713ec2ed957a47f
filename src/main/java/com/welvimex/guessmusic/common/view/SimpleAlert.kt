/*
 * A reusable message dialog whose texts are fixed when it is built and whose actions are set as
 * listeners before it is shown. Only the confirm action has a public setter, so subclasses such as
 * PolicyAlert assign cancelListener directly.
 */
package com.welvimex.guessmusic.common.view

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.welvimex.guessmusic.R

/**
 * A message with a confirm button and, when cancelText is given, a cancel button; either button
 * dismisses the alert before its listener runs.
 */
open class SimpleAlert(
    activity: Activity,
    private val message: String,
    private val confirmText: String,
    private val cancelText: String? = null
) : Dialog(activity) {
    /**
     * When null, confirm only dismisses the dialog.
     */
    private var confirmListener: (() -> Unit)? = null
    /**
     * This is protected and has no setter, so only subclasses can attach a cancel action.
     */
    protected var cancelListener: (() -> Unit)? = null

    fun setConfirmListener(listener: (() -> Unit)?) {
        confirmListener = listener
    }

    /**
     * Each click handler reads its listener field when tapped, so a listener set after the dialog
     * is shown still applies.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_simple)
        findViewById<TextView>(R.id.messageTextView).text = message
        findViewById<TextView>(R.id.confirmTextView).apply {
            text = confirmText
            setOnClickListener {
                dismiss()
                confirmListener?.invoke()
            }
        }
        findViewById<TextView>(R.id.cancelTextView).apply {
            // Without a cancel text the button is hidden and gets no click handler, so
            // cancelListener is never called.
            if (cancelText == null) {
                visibility = View.GONE
            } else {
                text = cancelText
                setOnClickListener {
                    dismiss()
                    cancelListener?.invoke()
                }
            }
        }
    }
}
