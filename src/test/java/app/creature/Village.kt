package app.creature

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.runUntil
import yo.lib.mp.gl.landscape.startStage
import yo.lib.mp.gl.landscape.weatherRenderer
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The village as the program builds it: inited, preloaded and on the weather stage, its creatures placed.
 */
fun village(debug: Boolean = true): SeasonalLandscape {
    val renderer = weatherRenderer()
    val landscape = SeasonalLandscape()
    landscape.info = LandscapeInfo("village2")
    landscape.debugEnabled = debug
    landscape.init(renderer)
    val preload = landscape.createPreloadTask()
    preload.start()
    // The view goes on the stage only once the preload task has finished; runUntil keeps stepping
    // until then.
    runUntil { preload.isFinished() }
    startStage(renderer).addChild(landscape.getView())
    // both season books have shown their trees: the content is ready
    runUntil { (landscape.foreground.dob as DisplayObjectContainer?)?.children?.isEmpty() == false && landscape.life.isAttached }
    return landscape
}

/**
 * Advances the main looper's clock by ms and runs every task due in that span, so the creature
 * scripts tick as if that much time passed.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
