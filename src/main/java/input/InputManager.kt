package input

import device.DeviceProfile
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageInputRouter
import ui.Theme
import ui.UiFocusManager

/**
 * The stage's input state.
 */
class InputManager(private val stage: PixiStage) {
    private var disposed = false

    fun dispose() {
        // Only marks the manager; nothing here checks the flag.
        disposed = true
    }

    /**
     * Made on the first getFocusManager call, not with the manager.
     */
    private val uiFocusManager by lazy { UiFocusManager(stage) }

    fun getFocusManager(): UiFocusManager = uiFocusManager

    /**
     * Stage pixels per dp.
     */
    val scale: Float
        get() = DeviceProfile.getDpScale()

    /**
     * The same value as scale.
     */
    fun getDpiScale(): Float = scale

    fun getFonts(): Theme.Fonts = stage.getTheme().getFonts()

    /**
     * The stage's input router while an object holds a press, or null.
     */
    fun getActiveHandler(): StageInputRouter? = stage.inputRouter.takeIf { it.isActive() }
}
