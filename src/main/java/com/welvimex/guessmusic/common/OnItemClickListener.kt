/*
 * A callback that adapters use to report which item was tapped, giving its view and its adapter
 * position.
 */
package com.welvimex.guessmusic.common

import android.view.View

interface OnItemClickListener {
    fun onClick(view: View, position: Int)
}
