// Stand-in for the game-ad SDK's listener interface.
package com.mediamain.android.view.interfaces

interface FoxNsTmListener {
    fun onReceiveAd(result: String?)
    fun onFailedToReceiveAd(code: Int, message: String?)
    fun onAdActivityClose(s: String?)
}
