/*
 * Checks an EasterEggActor built on a test landscape's view. The actor shows only while the
 * context's egg hunt is active, tints its sprite parts with the egg's two colours and follows the
 * context light. A tap marks the egg found and plays a bell whose left and right volumes depend on
 * where the tap lands. The stage's landscape tasks must finish and the landscape must be
 * initialised before the actor is built, and the music stream is set to its maximum before
 * playback volumes are checked. Removing the actor from its layer disposes it, and after that
 * context changes no longer reach it.
 */
package easteregg

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.runUntil
import yo.lib.mp.gl.landscape.startStage
import yo.lib.mp.gl.landscape.testLandscape
import yo.lib.mp.gl.landscape.weatherRenderer
import yo.lib.mp.model.landscape.eggHunt.Egg

/**
 * An egg of the hunt on a landscape on the weather stage, made of the landscape's shared sprite tree.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EasterEggActorTest {
    private val renderer = weatherRenderer()
    private val landscape = testLandscape {}

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun anEggShowsWhileTheHuntIsOnInItsColoursAndATapFindsItWithTheBellPannedToItsPlace() {
        val app = RuntimeEnvironment.getApplication()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        val stage = startStage(renderer)
        stage.landscape.tasks.start()
        // runUntil steps the main Looper until the stage's landscape tasks report finished, and
        // only then is the landscape initialised.
        runUntil { stage.landscape.tasks.isFinished() }
        landscape.init(renderer)
        val view = landscape.getView()
        stage.addChild(view)
        val context = landscape.getContext()
        val egg = Egg(0xff0000, 0x0000ff, true)
        // An actor built while the hunt is off is hidden.
        assertFalse(EasterEggActor(egg, view).isVisible())
        context.setEggHuntActive(true)
        val actor = EasterEggActor(egg, view)
        assertTrue(actor.isVisible())
        val layer = view.parts.container
        layer.addChild(actor)
        actor.setPositionIn(layer, 100f, 150f)
        // A 20 ms idle lets the main Looper run pending work before the parts are inspected.
        idle(20)

        val parts = actor.getContainer()
        // Entries 4 to 6 of a part's colour transform carry the egg colour: 0xff0000 gives 1, 0, 0
        // on colorLayer and 0x0000ff gives 0, 0, 1 on spots.
        assertEquals(listOf(1f, 0f, 0f), parts.getChildByName("colorLayer").colorTransform!!.slice(4..6))
        assertEquals(listOf(0f, 0f, 1f), parts.getChildByName("spots").colorTransform!!.slice(4..6))
        assertTrue(parts.getChildByName("spots").isVisible())
        assertFalse(parts.getChildByName("outline").isVisible())
        assertEquals(1f, actor.colorTransform!![0])
        // Entry 0 of the actor's transform follows the context light: 1 at first, then 0.5 after
        // setLight(0.5).
        context.setLight(0.5f)
        assertEquals(0.5f, actor.colorTransform!![0])

        // a tap at x 100 of 400 rings the bell a quarter from the left
        stage.handleRsEvent(PointerEvent(PointerEvent.DOWN, 100f, 150f), 0)
        stage.handleRsEvent(PointerEvent(PointerEvent.UP, 100f, 150f), 0)
        assertTrue(egg.isFound)
        assertFalse(actor.isVisible())
        val pool = shadowOf(context.getSoundManager().soundPool)
        val bell = File(app.cacheDir, "sound/yolib/bike_bell-01.wav").path
        // The bell is not played until notifyPathLoaded reports its file as loaded; after that
        // there is exactly one playback.
        assertFalse(pool.wasPathPlayed(bell))
        pool.notifyPathLoaded(bell, true)
        val playback = pool.getPathPlaybacks(bell).single()
        // The tap at x 100 gives the left channel twice the volume of the right: 0.05 against
        // 0.025.
        assertEquals(0.05f, playback.leftVolume, 1e-6f)
        assertEquals(0.025f, playback.rightVolume, 1e-6f)

        // removed, it is disposed and hears no more
        layer.removeChild(actor)
        // Once disposed, the actor ignores later changes: clearing isFound does not show it again,
        // and setLight(1) leaves its transform at 0.5.
        assertTrue(actor.isDisposed())
        egg.isFound = false
        context.setLight(1f)
        assertFalse(actor.isVisible())
        assertEquals(0.5f, actor.colorTransform!![0])
    }
}
