/*
 * Strikes the landscape context's thunder and checks the LightningBox inside the Sky of a SkyLayer
 * part. The first strike only starts loading the bolt atlas and shows nothing. Once the atlas is
 * there, each strike shows one BoltSprite for a short time, scaled to the sky and placed at three
 * quarters of its width. The bolt textures cycle in turn through lightening_2 to lightening_7.
 */
package lightning

import android.os.Looper
import app.creature.SkyLayer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.runUntil
import sky.Sky
import yo.lib.mp.gl.landscape.startStage
import yo.lib.mp.gl.landscape.testLandscape
import yo.lib.mp.gl.landscape.weatherRenderer

/**
 * The lightning of a landscape's sky, struck by the thunder of its context.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LightningBoxTest {
    private val renderer = weatherRenderer()
    private val landscape = testLandscape { parts.add(SkyLayer()) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun theFirstBoltLoadsTheAtlasThenEachFlashShowsTheNextBoltImageAtItsPlaceUntilItsFinish() {
        landscape.init(renderer)
        startStage(renderer).addChild(landscape.getView())
        // The landscape view holds a single part, and that part's display object is the Sky.
        val sky = landscape.getView().parts.children.single().dob as Sky
        val box = sky.children.filterIsInstance<LightningBox>().single()
        val thunder = landscape.getContext().thunder
        thunder.strike(0f)
        idle(600)
        assertTrue(box.children.isEmpty())
        // The atlas arrives asynchronously, so runUntil steps the Looper until the box has it.
        runUntil { box.hasAtlas() }

        val atlas = box.loadTexture().getAtlas()
        val images = ArrayList<Int>()
        repeat(7) {
            thunder.strike(0.5f)
            idle(150)
            val sprite = box.children.single() as BoltSprite
            val body = sprite.getBody()
            // Finds which of the textures 2 to 7 the bolt body uses; single also fails if none of
            // them matches, or more than one does.
            images += (2..7).single { atlas.getTexture("lightening_$it") === body.requireTextureRegion() }
            // The bolt is centred at 0.75 of the sky width and scaled so that its height is 1.05
            // times the sky's height.
            assertEquals(sky.getWidth() * 0.75f - body.getWidth() / 2, sprite.getX())
            assertEquals(sky.getHeight() * 1.05f / body.getHeight(), sprite.scaleX, 1e-4f)
            idle(400)
            // By 550 ms after the strike, the bolt has been removed again.
            assertTrue(box.children.isEmpty())
        }
        // The images follow on from the first and wrap from 7 back to 2: starting at 6, the seven
        // images are 6, 7, 2, 3, 4, 5, 6.
        assertEquals(List(7) { 2 + (images[0] - 2 + it) % 6 }, images)
    }
}
