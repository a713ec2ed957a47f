/*
 * Click handler for the red-package icon while the goal is unmet. It shows a short toast with the
 * fragment's current targetOffset.
 */
package com.welvimex.guessmusic.modules.music

import android.view.View
import android.widget.Toast

class RedPackageHintClickListener(private val callback: RefreshCurrentMusicInfoCallback) : View.OnClickListener {

    override fun onClick(view: View) {

        Toast.makeText(
            callback.fragment.activity,
            "还需要猜对${callback.fragment.targetOffset}首歌，才能领取红包哦~",
            Toast.LENGTH_SHORT
        ).show()

    }
}
