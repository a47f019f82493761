package app.veltanor.car.ui

import android.media.AudioAttributes
import android.media.SoundPool

import java.io.File

/**
 * Plays a UI sound file via SoundPool.
 *
 * Errors while loading or playing are swallowed by runCatching in play().
 * SoundPool.load is async, so the first play() of a new file starts once the load completes.
 */
class UiSounds {
    /**
     * One stream only, so a new play() cuts off any sound still playing.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    private var soundId = 0
    private var loadedPath: String? = null
    // load() is async: a play() before onLoadComplete only marks the sample to be played once
    // it is ready.
    private var ready = false
    private var playWhenReady = false

    init {
        pool.setOnLoadCompleteListener { _, id, status ->
            // Ignore callbacks for a stale sample id or a failed load.
            if (id == soundId && status == 0) {
                ready = true
                if (playWhenReady) {
                    playWhenReady = false
                    // Priority 1, no loop, normal rate.
                    pool.play(soundId, VOLUME, VOLUME, 1, 0, 1f)
                }
            }
        }
    }

    fun play(file: File) {
        runCatching {
            val path = file.path
            if (path != loadedPath) {
                // A soundId of 0 means nothing has been loaded yet.
                if (soundId != 0) {
                    pool.unload(soundId)
                }
                // Cleared before loading, so a repeat call for this path during the load falls
                // through both branches and only the queued play runs.
                ready = false
                loadedPath = path
                playWhenReady = true
                soundId = pool.load(path, 1)
            } else if (ready) {
                pool.play(soundId, VOLUME, VOLUME, 1, 0, 1f)
            }
        }
    }

    fun release() {
        pool.release()
    }

    private companion object {
        // Per-stream volume passed to SoundPool.play for both channels.
        const val VOLUME = 0.5f
    }
}
