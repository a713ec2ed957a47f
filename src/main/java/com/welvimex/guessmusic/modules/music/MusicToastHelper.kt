/*
 * Shows a long, centred toast built from a custom layout. Its desc2 text is replaced with the
 * given description.
 */
package com.welvimex.guessmusic.modules.music

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.welvimex.guessmusic.R

object MusicToastHelper {

    fun showMusicWatchVideoSuccessText(desc: String, context: Context) {
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        val view = LayoutInflater.from(context).inflate(R.layout.toast_music_watch_video_success, null)
        val textView = view.findViewById<TextView>(R.id.desc2)
        textView.text = desc
        // The custom inflated view replaces the toast's default text view.
        toast.view = view
        toast.show()
    }


}
