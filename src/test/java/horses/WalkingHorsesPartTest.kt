/*
 * Runs two WalkingHorsesPart instances on a test landscape, one for horses with two areas and one
 * for cows with a single area. It follows which animals appear, their labels and tint, and which
 * animal atlases stay loaded. Time is driven by idling the main Looper, and the day and season are
 * set through the landscape context. Each child is a WalkingHorsePart whose labels and colour
 * transform are checked by check. Loading both sources puts the cow and horse atlases into the
 * renderer, and disposing a part or the landscape removes its atlases.
 */
package horses

import android.os.Looper
import java.time.Duration
import java.util.GregorianCalendar
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.runUntil
import yo.lib.mp.gl.landscape.startStage
import yo.lib.mp.gl.landscape.testLandscape
import yo.lib.mp.gl.landscape.weatherRenderer

/**
 * Horses (and the cow Marfa) of walking-horses parts on a landscape on the weather stage.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalkingHorsesPartTest {
    private val renderer = weatherRenderer()
    private val areas = arrayListOf(HorseArea(0f, 5000f, 300f), HorseArea(0f, 5000f, 350f))
    private val horses = WalkingHorsesPart("horses").also { it.areas = areas }
    private val cows = WalkingHorsesPart("cows").also { it.areas = arrayListOf(HorseArea(0f, 5000f, 400f)) }
    private val landscape = testLandscape { parts.add(horses); parts.add(cows) }
    /**
     * The labels a newly arriving horse gets depend on which of these two day values the context
     * holds.
     */
    private val wednesday = GregorianCalendar(2024, 4, 1).timeInMillis
    private val saturday = GregorianCalendar(2024, 4, 4).timeInMillis

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun herd(part: WalkingHorsesPart) = part.children.map { it as WalkingHorsePart }

    /**
     * Names each loaded animal atlas by the part of its source path after animal/, skipping
     * textures with no path.
     */
    private fun atlases() = renderer.textureAtlas.textures.mapNotNull { it.sourcePath?.substringAfter("animal/") }

    /**
     * Oilly comes by chance; the colour is the one of the last label that has one.
     */
    private fun check(horse: WalkingHorsePart, vararg labels: String) {
        // The labels, minus Oilly, must match the expected ones in the same order.
        assertEquals(labels.toList(), horse.labels - "Oilly")
        val l = horse.labels
        val color = when {
            "Washy" in l -> 0xedbe8a
            "Billy" in l -> 0xbf9260
            "Oilly" in l -> 0x555555
            "Franky" in l -> 0xe5e4e4
            else -> 0xffffff
        }
        val ct = horse.source.content.colorTransform!!
        // Rebuilds an RGB integer from the first three multipliers: each is scaled to 0..255,
        // rounded and shifted in, so multipliers 1, 1, 1 give 0xffffff.
        assertEquals(color, (0..2).fold(0) { c, i -> c shl 8 or (ct[i] * 255).roundToInt() })
    }

    @Test
    fun horsesComeToTheirAreasTwoAtMostLeaveInWinterAndDisposeReleasesTheirAtlases() {
        val stage = startStage(renderer)
        landscape.init(renderer)
        val context = landscape.getContext()
        context.setDay(wednesday)
        horses.loadSource(0) {}
        cows.loadSource(1) {}
        // Both sources load asynchronously, so runUntil steps the Looper until each part has its
        // source.
        runUntil { horses.getSource(0) != null && cows.getSource(1) != null }
        assertEquals(listOf("cow", "horse"), atlases().sorted())
        landscape.setPlay(true)
        stage.addChild(landscape.getView())

        // with only the cow's source, Marfa
        check(herd(cows).single(), "Marfa")
        cows.dispose()
        assertEquals(listOf("horse"), atlases())

        // At first there is a single horse, even though the part has two areas.
        val first = herd(horses).single()
        check(first, "Millie")
        idle(20)
        // After 20 ms the horse's y is its area's y scaled by the part's vectorScale.
        assertEquals(first.area.y * horses.vectorScale, first.source.getY())
        idle(9_900)
        // Nearly ten more seconds on the wednesday value bring no second horse.
        assertEquals(1, horses.children.size)
        context.setDay(saturday)
        idle(50_200)
        val second = herd(horses)[1]
        // After the switch to the saturday value, a second horse arrives within 50.2 seconds
        // carrying all four labels, in an area other than the first horse's.
        check(second, "Millie", "Franky", "Billy", "Washy")
        assertNotSame(first.area, second.area)
        idle(120_000)
        // Two more minutes add no third horse, so ordinary arrivals stop at two.
        assertEquals(2, horses.children.size)

        context.setDay(wednesday)
        // The special event q is handled and adds a third child even so, labelled as for the
        // wednesday value.
        assertTrue(landscape.specialEvent("q"))
        check(herd(horses)[2], "Millie")

        context.setSeasonId("winter")
        // Winter removes every horse at once and none arrive over 70 seconds; back in summer one
        // returns within 1.1 seconds.
        assertTrue(horses.children.isEmpty())
        idle(70_000)
        assertTrue(horses.children.isEmpty())
        context.setSeasonId("summer")
        idle(1_100)
        check(herd(horses).single(), "Millie")

        landscape.dispose()
        assertTrue(atlases().isEmpty())
    }
}
