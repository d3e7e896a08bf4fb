/*
 * Routes pointer events through the stage's input router into a parent that holds two overlapping
 * images, and logs who handles each event. The trace checks four things: the child added later
 * wins a hit, the target of a press keeps the events that follow it, events bubble only while a
 * handler sets continuePropagation, and presses that hit nothing go to the stage.
 */
package rs.lib.mp.pixi

import input.DragConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StageInputRouterTest {
    private val stage = PixiStage(MpPixiRenderer(object : PixiStage.Factory {
        override fun create(renderer: MpPixiRenderer) = PixiStage(renderer)
    }))
    private val texture = Texture(BmpTextureAtlas())
    private val got = ArrayList<String>()

    private fun image(name: String, x: Float) = PixiImage(SubTexture(texture, Rectangle(0f, 0f, 100f, 100f))).apply {
        this.name = name
        setX(x)
        setInteractive(true)
        onMotion.add { e -> got.add("$name ${e.action} ${e.isTap()}") }
    }

    private fun send(action: Int, x: Float, y: Float = 50f) = stage.inputRouter.handleEvent(PointerEvent(action, x, y), 0L)

    @Test
    fun pointerEventsAreCapturedBubbledAndFallToTheStage() {
        val parent = DisplayObjectContainer()
        parent.setInteractive(true)
        parent.setX(10f)
        parent.addChild(image("bottom", 0f))
        val top = image("top", 50f)
        // The top image lets only the press go on to the parent.
        top.onMotion.add { e -> e.continuePropagation = e.isDown() }
        parent.addChild(top)
        parent.onMotion.add { e -> got.add("parent ${e.action}") }
        stage.addChild(parent)
        stage.onMotion.add { e -> got.add("stage ${e.action}") }
        val slop = DragConfig.getThreshold()

        // At x=70 the bottom image spans 10 to 110 and the top one 60 to 160 (parent offset 10),
        // so both are hit.
        send(0, 70f)
        send(2, 400f)
        send(1, 400f)
        send(0, 30f)
        // A release exactly one drag threshold away from its press still counts as a tap.
        send(1, 30f + slop)
        send(0, 500f, 500f)
        send(2, 70f)
        assertEquals(
            listOf("top 0 false", "parent 0", "top 2 false", "top 1 false", "bottom 0 false", "bottom 1 true", "stage 0", "stage 2"),
            got,
        )
    }
}
