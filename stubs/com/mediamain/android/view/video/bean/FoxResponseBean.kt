// Stand-in for the game-ad SDK's response bean: the one field the app reads.
package com.mediamain.android.view.video.bean

class FoxResponseBean {
    class DataBean {
        var activityUrl: String? = null
    }
}
