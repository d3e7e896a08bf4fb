package yo.lib.gl.creature

import dragonBones.Armature
import rs.lib.mp.pixi.DisplayObjectContainer
import time.Timer

/**
 * A creature's body made of DragonBones [armatures], one shown at a time, which plays the animation named last while
 * the body plays.
 */
class CreatureBody(private val armatures: List<Armature>) : DisplayObjectContainer() {
    private var armature: Armature? = null
    private var animationName: String? = null
    private val timer = Timer(FRAME_MS)

    init {
        // The timer's delta in ms becomes seconds for DragonBones: 33 ms gives 0.033.
        timer.onTick.add { armature?.advanceTime(timer.getDeltaMs() / 1000f) }
    }

    /**
     * Shows the armature named [name]; null when the body has none of that name.
     */
    fun selectArmature(name: String): Armature? {
        // An unknown name leaves the shown armature as it is.
        val value = armatures.firstOrNull { it.name == name } ?: return null
        // Only one armature's display is on the body at a time.
        armature?.let { removeChild(it.display) }
        armature = value
        addChild(value.display)
        return value
    }

    fun setAnimationName(name: String) {
        animationName = name
    }

    fun startAnimation() {
        // With no name set nothing plays; a newly selected armature plays only after this call.
        val name = animationName ?: return
        armature?.play(name)
    }

    fun setPlay(value: Boolean) {
        timer.setRunning(value)
    }

    companion object {
        private const val FRAME_MS = 33L
    }
}
