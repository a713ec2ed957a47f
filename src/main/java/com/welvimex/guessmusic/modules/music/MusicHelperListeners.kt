package com.welvimex.guessmusic.modules.music

import android.media.MediaPlayer

/**
 * Starts the question music once prepared, unless it was paused meanwhile.
 */
object RemoteMusicPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        // Recorded whether or not playback starts now.
        MusicHelper.remoteMusicPrepared = true
        // false means the music was paused while preparing; the player then stays prepared but
        // silent.
        if (MusicHelper.playRemoteMusic) {
            mediaPlayer.start()
        }
    }
}

/**
 * Each one-shot effect sound releases its own player when it ends.
 */
class SelectErrorCompletionListener(private val mediaPlayer: MediaPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        // Releases the player given at construction; once released it can't be played again.
        mediaPlayer.release()
    }
}

class SelectRightCompletionListener(private val mediaPlayer: MediaPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        mediaPlayer.release()
    }
}

class RewardGotCompletionListener(private val mediaPlayer: MediaPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        mediaPlayer.release()
    }
}
