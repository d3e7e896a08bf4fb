/*
 * Composite task whose optional sprite tree is disposed and cleared before the task's own
 * disposal.
 */
package rs.lib.mp.pixi

import rs.lib.mp.task.CompositeTask

open class RenderTask(protected val renderer: MpPixiRenderer) : CompositeTask() {

	var spriteTree: SpriteTree? = null

	override fun doDispose() {
		spriteTree?.dispose()
		spriteTree = null
		super.doDispose()
	}
}
