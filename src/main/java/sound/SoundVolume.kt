/*
 * Reads the device's media stream volume as a fraction of its maximum.
 */
package sound

import android.content.Context
import android.media.AudioManager
import core.AndroidApp

object SoundVolume {
    /**
     * The device's media volume, 0 to 1.
     */
    fun current(): Float {
        val manager = AndroidApp.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The integer steps divide as floats, so step 7 of 15 gives about 0.47.
        return manager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }
}
