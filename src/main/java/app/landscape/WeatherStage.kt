/*
 * Stage that owns the landscape texture repo, a weather icon picker, a clock view and a UI atlas
 * set from outside. The picker and clock are created lazily, while the atlas must be set through
 * setUiAtlas before getUiAtlas or textures.get is used. Pointer events go to onPointerEvent
 * listeners first, and reach the focus manager only if none consumed them.
 */
package app.landscape

import clock.ClockView
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiImage
import rs.lib.mp.pixi.PixiRenderTarget
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.model.ui.WeatherIconPicker

class WeatherStage(renderer: MpPixiRenderer) : PixiStage(renderer) {
    val landscape = LandscapeTextureRepo(renderer)
    val iconPicker: WeatherIconPicker by lazy { WeatherIconPicker() }
    val clockView: ClockView by lazy { ClockView() }

    private var uiAtlas: PixiRenderTarget? = null

    /**
     * The UI atlas, once AtlasTextureTask has loaded it.
     */
    fun getUiAtlas(): PixiRenderTarget = uiAtlas ?: error("Required value was null.")

    fun setUiAtlas(value: PixiRenderTarget) {
        uiAtlas = value
    }

    /**
     * Images of the UI atlas by name.
     */
    val textures = Textures()

    inner class Textures {
        // Goes through getUiAtlas on each call, so it fails the same way when no atlas is set.
        fun get(name: String): PixiImage = getUiAtlas().createImage(name)
    }

    override fun doDispose() {
        // The active input handler is cancelled first, and the base stage is disposed last.
        // Reading clockView and iconPicker here creates them if they were never used.
        val handler = inputManager.getActiveHandler()
        if (handler != null) {
            handler.cancel()
        }
        landscape.disposeAll()
        clockView.release()
        iconPicker.dispose()

        super.doDispose()
    }

    companion object StageHolder {
        fun getInstance(): WeatherStage {
            // The cast throws if the current stage is not a WeatherStage.
            return PixiStage.getCurrent() as WeatherStage
        }
    }

    fun handleRsEvent(rsEvent: PointerEvent, timeMillis: Long): Boolean {
        onPointerEvent.dispatch(rsEvent)
        // A consumed event returns true at once; otherwise the focus manager's result is returned.
        if (rsEvent.consumed) {
            return true
        }

        val focusManager = inputManager.getFocusManager()
        return focusManager.handleEvent(rsEvent)
    }
}
