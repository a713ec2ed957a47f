package com.welvimex.guessmusic.modules.task

import com.welvimex.guessmusic.R

/**
 * value is the server's task id; idName names the task in analytics and ad events.
 */
enum class TaskId(val value: Int, val idName: String, val drawableId: Int) {
    /**
     * drawableId is the task's icon; UNKNOWN reuses the guess-music one.
     */
    DAILY_GUESS_MUSIC(1, "daily_guess_music", R.drawable.ic_task_guess_music),
    WATCH_VIDEO_AD(2, "watch_video_ad", R.drawable.ic_task_video),
    TUIYA_AD(3, "tuiya_ad", R.drawable.ic_task_game),
    TOP_RED_PACKAGE(4, "top_red_package", R.drawable.ic_red_package),
    MUSIC_RED_PACKAGE(5, "music_red_package", R.drawable.ic_red_package),
    /**
     * Never matched by getTaskId, so id 0 reaches UNKNOWN only through the fallback.
     */
    UNKNOWN(0, "unknown", R.drawable.ic_task_guess_music)
}

/**
 * UNKNOWN for an id this client doesn't know.
 */
fun getTaskId(id: Int): TaskId = TaskId.values().firstOrNull { it.value == id && it != TaskId.UNKNOWN } ?: TaskId.UNKNOWN

enum class TaskStatus(val value: Int) {
    TODO(0),
    CAN_GET(1),
    DONE(2),
    WAITING_TODO(3)
}
