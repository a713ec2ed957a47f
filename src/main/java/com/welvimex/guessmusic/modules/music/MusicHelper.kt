/*
 * Plays one looping background track streamed from a URL, and short sound effects from raw
 * resources. updateRemoteMusic builds and asynchronously prepares a new player only when the URL
 * changes. startRemoteMusic and pauseRemoteMusic switch it on and off through the playRemoteMusic
 * flag, and releaseRemoteMusic clears the player, URL and prepared state. Each sound-effect call
 * builds its own player, so overlapping effects play at the same time.
 */
package com.welvimex.guessmusic.modules.music

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.healthbox.cnframework.analytics.reportException
import com.welvimex.guessmusic.R
import java.io.IOException

object MusicHelper {

    const val TAG = "MusicHelper"

    private var remoteMediaPlayer: MediaPlayer? = null

    /**
     * Set true by startRemoteMusic and false by pauseRemoteMusic. releaseRemoteMusic leaves it
     * unchanged.
     */
    var playRemoteMusic = false

    /**
     * Set true by the prepared listener and false when the player is released.
     */
    var remoteMusicPrepared = false

    /**
     * Compared against the next URL so the same track is not rebuilt. It is cleared on release, so
     * after a release the same URL is loaded again.
     */
    private var remoteMusicUrl: String? = null

    fun pauseRemoteMusic() {
        // The flag is cleared even when there is no player or it is not playing.
        playRemoteMusic = false
        if (remoteMediaPlayer?.isPlaying == true) remoteMediaPlayer?.pause()
    }

    fun releaseRemoteMusic() {

        // With no player this is a no-op. Otherwise the later steps reset every field, so the next
        // updateRemoteMusic starts from scratch.
        if (remoteMediaPlayer == null) return

        if (remoteMediaPlayer?.isPlaying == true) remoteMediaPlayer?.stop()

        remoteMediaPlayer?.release()

        remoteMediaPlayer = null

        remoteMusicUrl = null

        remoteMusicPrepared = false
    }

    fun startRemoteMusic() {

        playRemoteMusic = true

        // start() may be called before prepareAsync has finished; a player still preparing is
        // started by the prepared listener instead.
        remoteMediaPlayer?.setOnPreparedListener(RemoteMusicPreparedListener)

        if (remoteMusicPrepared) remoteMediaPlayer?.start()

    }

    @Throws(IOException::class)
    fun updateRemoteMusic(context: Context, musicUrl: String?) {

        // Calling twice with "a.mp3" returns early the second time, and the current track keeps
        // playing. Calling with "b.mp3" releases the old player first. Null or empty URLs are
        // ignored.
        if (musicUrl.isNullOrEmpty() || remoteMusicUrl.equals(musicUrl)) return

        releaseRemoteMusic()

        remoteMediaPlayer = MediaPlayer()

        remoteMediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)

        // An IOException here leaves the new player assigned but unprepared, and it propagates to
        // the caller.
        remoteMediaPlayer?.setDataSource(musicUrl)

        // Stored only once the source is set, so a URL that failed is tried again.
        remoteMusicUrl = musicUrl

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        remoteMediaPlayer?.setVolume(maxVolume.toFloat(), maxVolume.toFloat())

        // Looping makes the track repeat until it is paused or released.
        remoteMediaPlayer?.isLooping = true

        // Prepares without blocking the caller; the listener marks the player prepared.
        remoteMediaPlayer?.setOnPreparedListener(RemoteMusicPreparedListener)
        remoteMediaPlayer?.prepareAsync()
    }

    /**
     * The resource is prepared synchronously on the calling thread. An IOException is reported,
     * not thrown, and no sound plays. The player goes to the completion listener rather than being
     * kept here.
     */
    fun startSelectErrorMusic(context: Context) {
        try {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://${context.packageName}/${R.raw.select_error}"))
            mediaPlayer.prepare()
            mediaPlayer.setOnCompletionListener(SelectErrorCompletionListener(mediaPlayer))
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            mediaPlayer.setVolume(maxVolume.toFloat(), maxVolume.toFloat())
            mediaPlayer.start()
        } catch (e: IOException) {
            e.reportException()
        }

    }

    /**
     * Same steps as startSelectErrorMusic, using the select_right resource and its own completion
     * listener.
     */
    fun startSelectRightMusic(context: Context) {
        try {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://${context.packageName}/${R.raw.select_right}"))
            mediaPlayer.prepare()
            mediaPlayer.setOnCompletionListener(SelectRightCompletionListener(mediaPlayer))
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            mediaPlayer.setVolume(maxVolume.toFloat(), maxVolume.toFloat())
            mediaPlayer.start()
        } catch (e: IOException) {
            e.reportException()
        }

    }

    /**
     * Same steps again for the reward_got resource.
     */
    fun startRewardGotMusic(context: Context) {
        try {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://${context.packageName}/${R.raw.reward_got}"))
            mediaPlayer.prepare()
            mediaPlayer.setOnCompletionListener(RewardGotCompletionListener(mediaPlayer))
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            mediaPlayer.setVolume(maxVolume.toFloat(), maxVolume.toFloat())
            mediaPlayer.start()
        } catch (e: IOException) {
            e.reportException()
        }

    }
}
