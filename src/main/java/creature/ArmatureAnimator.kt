/*
 * Adapts a CreatureBody to BaseAnimator: play calls go to the body, and the selected armature's
 * loopComplete events are relayed to getOnLoopComplete.
 */
package creature

import dragonBones.Armature
import kd.BaseAnimator
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.creature.CreatureBody

public class ArmatureAnimator(container: DisplayObjectContainer, private val armatureBody: CreatureBody) : BaseAnimator(container) {
    private var armature: Armature? = null
    private val container = container

    /**
     * Only name is used; track, loop, restart, transition time and speed have no effect.
     */
    override fun playAnimation(track: Int, name: String, loop: Boolean, restart: Boolean, transitionTime: Float, animationSpeed: Float) {
        armatureBody.setAnimationName(name)
        armatureBody.startAnimation()
    }

    /**
     * Ignores id and always selects the armature named Profile. The listener is removed from the
     * previous armature first, so only one armature reports loops.
     */
    override fun selectProfile(id: String) {
        armature?.removeEventListener("loopComplete", loopListener)
        armature = armatureBody.selectArmature("Profile")
        armature?.addEventListener("loopComplete", loopListener)
    }

    override fun release() {
        armature?.removeEventListener("loopComplete", loopListener)
    }

    override fun getBounds(): Rectangle {
        return Rectangle(0f, 0f, 0f, 0f)
    }

    override fun setPlay(value: Boolean) {
        armatureBody.setPlay(value)
    }

    private val loopListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            getOnLoopComplete().dispatch(null)
        }
    }
}
