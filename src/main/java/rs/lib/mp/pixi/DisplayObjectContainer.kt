/*
 * Keeps an ordered list of children and passes the stage root, colour transform, transform updates
 * and disposal down to each of them. Adding a child first takes it out of any parent it had, then
 * sets its parent, colour transform, added hook and stage, in that order.
 */
package rs.lib.mp.pixi

open class DisplayObjectContainer : DisplayObject() {
    /**
     * In drawing order: the last child is on top.
     */
    val children = ArrayList<DisplayObject>()

    open fun addChild(child: DisplayObject) {
        insertChild(child, children.size)
    }

    open fun addChildAt(child: DisplayObject, index: Int) {
        insertChild(child, index)
    }

    private fun insertChild(child: DisplayObject, index: Int) {
        child.parent?.removeChild(child)
        // An index past the end appends: with three children, index 7 puts the child at position
        // 3.
        children.add(index.coerceAtMost(children.size), child)
        child.parent = this
        child.applyColorTransform()
        child.doAdded()
        child.setStageRoot(stage)
    }

    open fun removeChild(child: DisplayObject) {
        // A child that is not in the list is ignored.
        if (!children.remove(child)) return
        child.parent = null
        child.setStageRoot(null)
        if (child.autodispose) child.dispose()
    }

    fun getChildAt(index: Int): DisplayObject = children[index]

    /**
     * The first child named [name], or null.
     */
    fun getChildByNameOrNull(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    fun getChildByName(name: String): DisplayObject = checkNotNull(getChildByNameOrNull(name)) { "child missing, name=$name" }

    override fun setStageRoot(value: PixiStage?) {
        super.setStageRoot(value)
        // Walks a copy, so children added or removed during the walk do not break the loop.
        for (child in children.toList()) {
            child.setStageRoot(value)
        }
    }

    override fun applyColorTransform() {
        super.applyColorTransform()
        for (child in children) {
            child.applyColorTransform()
        }
    }

    override fun updateTransform() {
        super.updateTransform()
        for (child in children.toList()) {
            child.updateTransform()
        }
    }

    /**
     * Disposes the children too.
     */
    override fun doDispose() {
        for (child in children.toList()) {
            child.dispose()
        }
        children.clear()
    }
}
