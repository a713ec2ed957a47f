/*
 * Holds one daily task row, parsed by Gson from the task list response, whose field names must
 * match the JSON keys.
 */
package com.welvimex.guessmusic.modules.task

data class DailyTaskData(
        val taskId: Int,
        val taskType: Int,
        val musicPosition: Int,
        val reward: String,
        val rewardType: Int,
        val title: String,
        val downMusicNum: Int,
        val upMusicNum: Int,
        val status: Int,
        val seconds: Int
)
