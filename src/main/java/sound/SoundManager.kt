package sound

import android.media.AudioAttributes
import android.media.SoundPool
import core.AndroidApp
import java.io.File
import kotlin.math.min

/**
 * Plays short sounds of the app's assets ("<name>.wav") through Android's [SoundPool]. A sound is loaded on its first
 * play, which waits for the load.
 */
class SoundManager {
    /**
     * At most four sounds play at once.
     */
    val soundPool: SoundPool = SoundPool.Builder().setMaxStreams(4)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build()
    private val ids = HashMap<String, Int>()
    private val loaded = HashSet<Int>()
    private val waiting = HashMap<Int, () -> Unit>()

    init {
        soundPool.setOnLoadCompleteListener { _, id, status ->
            val play = waiting.remove(id)
            if (status != 0) return@setOnLoadCompleteListener
            loaded.add(id)
            play?.invoke()
        }
    }

    /**
     * Plays [name] at [volume] (0 to 1), panned by [pan] from -1 (left) to 1 (right), repeated [loop] more times.
     */
    fun playSound(name: String, volume: Float, pan: Float, loop: Int) {
        val id = ids.getOrPut(name) { load(name) }
        // Pan 0.5 at volume 1 gives left 0.5, right 1; pan -1 gives left 1, right 0.
        val play = { soundPool.play(id, volume * min(1f, 1 - pan), volume * min(1f, 1 + pan), 1, loop, 1f) }
        // One waiting play per sound: a later play while it loads replaces the earlier one.
        if (id in loaded) play() else waiting[id] = { play() }
    }

    /**
     * SoundPool reads a file: the asset is copied to the cache first.
     */
    private fun load(name: String): Int {
        val context = AndroidApp.getContext()
        val file = File(context.cacheDir, "sound/$name.wav")
        // A copy already in the cache is reused, not copied again.
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            context.assets.open("$name.wav").use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        return soundPool.load(file.path, 1)
    }
}
