package com.welvimex.guessmusic

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import java.util.LinkedList

/**
 * Dialogs passed to showDialog are shown one at a time: the next one when the current one is
 * dismissed.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Dialogs still waiting; the head is shown next. A dialog queued while the activity is
     * finishing is never shown.
     */
    private val dialogQueue = LinkedList<Dialog>()
    private var showingDialog: Dialog? = null

    fun showDialog(dialog: Dialog) {
        dialogQueue.add(dialog)
        if (showingDialog == null) {
            showNextDialog()
        }
    }

    private fun showNextDialog() {
        // Cleared first, so once the queue is empty or the activity is finishing, the next
        // showDialog shows at once.
        showingDialog = null
        if (isFinishing) return
        val dialog = dialogQueue.poll() ?: return
        showingDialog = dialog
        // This replaces any dismiss listener the caller set on the dialog.
        dialog.setOnDismissListener { showNextDialog() }
        dialog.show()
    }
}
