/*
 * Shows a sprite-based landscape part whose tint follows its distance and the season, and can
 * forward taps through onTap. Attaching sets up interaction on the display object and then runs
 * doUpdate, and any full or season context change runs doUpdate again. doUpdate either shows or
 * hides a child snow layer and tints the body, or tints the whole object with one material.
 */
package yo.lib.mp.gl.landscape.parts

import yo.lib.mp.gl.landscape.context.ColorTransforms
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.core.LandscapePart

open class SpriteTreeBook : LandscapePart {
    var hitRect: Rectangle? = null
    /**
     * Read in both doAttach and doDetach, so it should keep its value while the part is attached.
     * When true, the container becomes tap-able, takes hitRect and is hooked to the tap listener.
     */
    var interactive = false

    /**
     * Whether snow is always shown.
     * Default is false.
     */
    private var snowAlways = false
    /**
     * Switches the material to snow in winter, but only for objects without a snow layer. The
     * snow-layer path in doUpdate looks at the season alone.
     */
    var snowInWinter = false

    val onTap = Signal<PointerEvent?>()

    var material: String = "ground"
    private val tapListener = TapListener()
    private val handleTap: TapListener.Handler

    constructor(name: String, distance: Float) : super(name) {
        setDistance(distance)
        handleTap = object : TapListener.Handler {
            override fun handle(e: PointerEvent) {
                onTap.dispatch(e)
            }
        }
    }


    override fun doAttach() {
        val dob = this.dob ?: return
        if (dob is DisplayObjectContainer) {
            dob.setInteractive(interactive)
            if (interactive) {
                val hitRect = hitRect
                if (hitRect != null) {
                    dob.hitRect = hitRect
                }
                tapListener.attach(dob, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        if (interactive) {
            tapListener.detach()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.season) doUpdate()
    }

    protected open fun doUpdate() {
        val distance = getDistance()
        var mat = material
        // && binds tighter than ||, so this reads snowAlways or (snowInWinter and winter). For
        // example, snowAlways false, snowInWinter true and summer keep the material.
        if (snowAlways || snowInWinter && context.getSeasonState().seasonId == "winter") {
            mat = "snow"
        }

        // A separate snow layer is switched on and off instead of tinting the whole object
        val container = container
        // snow_mc is tried before snow. If either is found, the code takes the layer path and
        // never uses mat.
        val snowLayer = (container.getChildByNameOrNull("snow_mc") ?: container.getChildByNameOrNull("snow"))
        if (snowLayer != null) {
            val body = container.getChildByNameOrNull("body_mc") ?: container.getChildByNameOrNull("body") as DisplayObject
            val winter = context.getSeasonState().seasonId == "winter"

            snowLayer.setVisible(snowAlways || winter)
            if (snowAlways || winter) {
                setDistanceColorTransform(snowLayer, distance, "snow")
                setDistanceColorTransform(body, distance)
            } else {
                setDistanceColorTransform(body, distance)
            }
            return
        }
        // Without a snow layer, the display object must exist and is tinted once with mat.
        val dob = checkNotNull(this.dob)
        val colorTransform = dob.requestColorTransform()
        ColorTransforms.applyDistance(context, colorTransform, distance, mat)
        dob.applyColorTransform()
    }

    fun getSnowAlways(): Boolean {
        return snowAlways
    }

    fun setSnowAlways(snowAlways: Boolean) {
        this.snowAlways = snowAlways
    }

}
