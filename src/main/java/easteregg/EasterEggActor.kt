/*
 * Places one egg of an egg hunt into the landscape as a tappable actor built from the shared
 * "EasterEggSymbol" sprite. The actor stays visible only while its egg is unfound and the
 * landscape context reports an active hunt, and both the egg's onChange and a tap drive that
 * visibility. A tap marks the egg found, hides it and plays a bell panned by horizontal position.
 * Light changes in the context recolor the actor through the context's color transform. The
 * listeners registered in init are removed again in doDispose.
 */
package easteregg

import app.landscape.WeatherStage
import device.DeviceProfile
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.PointerEvent
import sound.SoundVolume
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.eggHunt.Egg

class EasterEggActor(
    private val egg: Egg,
    landscapeView: LandscapeView
) : LandscapeActor(
    landscapeView,
    checkNotNull(WeatherStage.getInstance().landscape.landscapeShareTask.spriteTree).getRequiredByKey("EasterEggSymbol")
) {
    private val interactor = TapListener()
    private val colorLayer: DisplayObject
    private val spots: DisplayObject
    private val outline: DisplayObject

    /**
     * Re-checks visibility on every egg change, so an egg marked found elsewhere also hides this
     * actor.
     */
    private val visibilityListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            setVisible(egg.isFound == false && landscapeView.context.isEggHuntActive())
        }
    }

    /**
     * A tap cannot be undone here: once isFound is true, both visibility checks keep the actor
     * hidden.
     */
    private val touchHandler: TapListener.Handler = object : TapListener.Handler {
        override fun handle(e: PointerEvent) {
            egg.isFound = true
            setVisible(false)
            makeTapSound()
        }
    }

    private val deltaListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // A disposed actor ignores the event instead of recoloring.
            if (isDisposed()) return
            val delta = (value as DeltaEvent).delta as LandscapeContextDelta
            // Only deltas flagged as full or as light changes recompute the color, and all other
            // context changes are ignored.
            if (!delta.all && !delta.light) return
            updateLight()
        }
    }

    init {
        name = "egg"
        autodispose = true
        val dpMultiplier = DeviceProfile.getDpScale()
        // For example, a dp scale of 2 gives 160 * 2 * 0.3 = 96, truncated by toInt and used for
        // both the size and the hit area.
        val size = (160 * dpMultiplier * .3f).toInt()
        autoSizeAndHitArea(size, size)

        egg.onChange.add(visibilityListener)

        colorLayer = getContainer().getChildByName("colorLayer")
        colorLayer.setColor(egg.color)

        spots = getContainer().getChildByName("spots")
        spots.setVisible(egg.spotsVisible)
        spots.setColor(egg.spotColor)

        outline = getContainer().getChildByName("outline")
        // The outline child starts hidden, and this class never shows it.
        outline.setVisible(false)

        val context = landscapeView.context

        // Applies the same rule as visibilityListener, so the starting state matches later
        // updates.
        setVisible(!egg.isFound && context.isEggHuntActive())
        interactor.attach(this, touchHandler)
        setInteractive(true)
        context.onChange.add(deltaListener)
    }

    private fun makeTapSound() {
        val sound = landscapeView.context.getSoundManager() ?: return
        // Stereo pan from -1 (left edge) to 1 (right edge)
        val pan = getX() / landscapeView.getWidth() * 2 - 1
        // Plays at 5% of the current volume; for example, x = 300 in a 1200-wide view gives a pan
        // of -0.5.
        sound.playSound("yolib/bike_bell-01", SoundVolume.current() * .05f, pan, 0)
    }

    override fun doAdded() {
        super.doAdded()
        // Colors the actor as soon as it is added, since deltaListener reacts only to later
        // context changes.
        updateLight()
    }

    override fun doDispose() {
        egg.onChange.remove(visibilityListener)
        interactor.detach()
        landscapeView.context.onChange.remove(deltaListener)
        super.doDispose()
    }

    private fun updateLight() {
        // Fills the actor's color matrix from the context for this actor's distance, then applies
        // it.
        val colorMatrix = requestColorTransform()
        landscapeView.context.computeColorTransform(colorMatrix, distance)
        applyColorTransform()
    }

    /**
     * Treats x and y as landscape vector coordinates: they are scaled, mapped to global space
     * through the landscape's display object, then into the container's local space;
     * landscapeView.parts.dob must be non-null.
     */
    fun setPositionIn(container: DisplayObjectContainer, x: Float, y: Float) {
        val scale = getLandscapeVectorScale()
        val point = Point(x * scale, y * scale)
        checkNotNull(landscapeView.parts.dob).localToGlobal(point, point)
        container.globalToLocal(point, point)
        setWorldX(point.x)
        setWorldY(point.y)
    }

    fun getEgg(): Egg {
        return egg
    }
}
