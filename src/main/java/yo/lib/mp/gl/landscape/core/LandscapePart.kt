package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.context.ColorTransforms
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * A node of a landscape's part tree. It is inited with its landscape, may give a preload task, and while attached
 * shows its display object [dob] in its parent's [container]: the dob is built by the parent's
 * [buildDobForKeyOrNull] under the part's [path], or made by [createDob]. Attached parts are laid out, hear the play
 * state and the context's changes; dispose ends the part and its children.
 */
open class LandscapePart(val path: String, val type: String? = null) {
    /**
     * Set by add(); dispose() clears it. The root part never has one.
     */
    var parent: LandscapePart? = null
        private set
    val children = ArrayList<LandscapePart>()
    lateinit var landscape: Landscape
        private set
    var dob: DisplayObject? = null
        private set

    /**
     * Where the children's display objects go instead of [dob], see [setContainer].
     */
    protected var customContainer: DisplayObjectContainer? = null
        private set
    var isAttached = false
        private set
    var isDisposed = false
        private set
    private var isInitialized = false
    private var distance = Float.NaN

    /**
     * The distance that the part's layer moves with when the view pans.
     */
    private var parallaxDistance = Float.NaN

    /**
     * Throws when there is no custom container and dob is null or not a container, as on a
     * detached part.
     */
    val container: DisplayObjectContainer
        get() = customContainer ?: dob as DisplayObjectContainer

    open val hasCustomContainer: Boolean
        get() = customContainer != null

    val context: LandscapeContext
        get() = landscape.getContext()

    val renderer: MpPixiRenderer
        get() = landscape.renderer

    val vectorScale: Float
        get() = getView().getVectorScale()

    val isPlay: Boolean
        get() = landscape.isPlay()

    fun getView(): LandscapeView = landscape.getView()

    fun getDistance(): Float = distance

    fun setDistance(value: Float) {
        distance = value
    }

    fun setParallaxDistance(value: Float) {
        parallaxDistance = value
    }

    /**
     * A child added to an inited part is inited at once. One added to an attached part with ready
     * content attaches at once. Otherwise it waits for this part's own init or attach.
     */
    fun add(part: LandscapePart) {
        part.parent = this
        children.add(part)
        if (isInitialized) part.init(landscape)
        if (isAttached && isContentReady()) part.attach()
    }

    internal fun init(landscape: Landscape) {
        this.landscape = landscape
        isInitialized = true
        doInit()
        // Walks a copy, so a child's doInit may add or dispose parts without breaking the loop.
        for (child in children.toList()) child.init(landscape)
    }

    internal fun collectPreloadTasks(out: CompositeTask) {
        // The part's task goes in before its children's, so tasks follow tree order.
        doCreatePreloadTask()?.let { out.add(it, canFail = true) }
        for (child in children) child.collectPreloadTasks(out)
    }

    internal fun setRootDob(value: DisplayObjectContainer) {
        dob = value
    }

    internal fun attach() {
        if (isAttached) return
        val parent = parent
        // The root part has no parent: its dob comes from setRootDob and is never made or removed
        // here.
        if (parent != null) {
            val value = createDob()
            // A dob built without a name takes the part's path.
            if (value.name == null) value.name = path
            parent.container.addChild(value)
            dob = value
        }
        isAttached = true
        doAttach()
        doLayout()
        // Children attach only after this part's doAttach and doLayout. A child already attached
        // by setContainer from doAttach returns at once.
        if (isContentReady()) attachChildren()
        doAfterAttach()
    }

    internal fun detach() {
        if (!isAttached) return
        // Children detach first, so they leave the container while it is still there.
        for (child in children.toList()) child.detach()
        doDetach()
        isAttached = false
        // The root keeps its dob. A made dob is taken off its parent and forgotten, with the
        // custom container.
        if (parent != null) {
            dob?.let { it.parent?.removeChild(it) }
            dob = null
            customContainer = null
        }
    }

    /**
     * Whether the part and all its children are attached with their content.
     */
    internal fun isContentShown(): Boolean = isAttached && isContentReady() && children.all { it.isContentShown() }

    private fun attachChildren() {
        for (child in children.toList()) child.attach()
    }

    internal fun layout() {
        if (!isAttached) return
        doLayout()
        for (child in children.toList()) child.layout()
    }

    /**
     * Unlike the other walks, this one also reaches detached parts.
     */
    internal fun setPlay(play: Boolean) {
        doPlay(play)
        for (child in children.toList()) child.setPlay(play)
    }

    internal fun landscapeContextChange(delta: LandscapeContextDelta) {
        if (!isAttached) return
        doLandscapeContextChange(delta)
        for (child in children.toList()) child.landscapeContextChange(delta)
    }

    internal fun halfDayTick() {
        if (!isAttached) return
        doHalfDayTick()
        for (child in children.toList()) child.halfDayTick()
    }

    /**
     * Stops at the first part that handles the event, this part before its children. Detached
     * parts are asked too.
     */
    internal fun specialEvent(name: String): Boolean = doSpecialEvent(name) || children.any { it.specialEvent(name) }

    /**
     * Ends the part: it is detached, its children are disposed, and it leaves its parent.
     */
    fun dispose() {
        if (isDisposed) return
        // Detaching first takes the dobs off while the tree is still whole. Then children are
        // disposed and doDispose runs last.
        detach()
        for (child in children.toList()) child.dispose()
        isDisposed = true
        doDispose()
        // Each disposed child removes itself from its parent's list, hence the copies in the
        // loops.
        parent?.children?.remove(this)
        parent = null
    }

    /**
     * Makes the children's display objects go into [value]: attached children are detached and attach again into it
     * when the content is ready.
     */
    protected fun setContainer(value: DisplayObjectContainer) {
        // Children leave the old container. Their dobs are made again when they attach into the
        // new one.
        if (isAttached) for (child in children.toList()) child.detach()
        customContainer = value
        if (isAttached && isContentReady()) attachChildren()
    }

    /**
     * Whether the children may attach now.
     */
    protected open fun isContentReady(): Boolean = true

    /**
     * The display object for a child part under [key]; by default the parent's one.
     */
    open fun buildDobForKeyOrNull(key: String?): DisplayObject? = parent?.buildDobForKeyOrNull(key)

    /**
     * The part's display object, made on attach; by default the one its parent builds under [path], or an empty
     * container.
     */
    protected open fun createDob(): DisplayObject = parent?.buildDobForKeyOrNull(path) ?: DisplayObjectContainer()

    /**
     * Tints [dob] as an object of [material] at [distance] in the current context.
     */
    fun setDistanceColorTransform(dob: DisplayObject, distance: Float, material: String = "ground") {
        val ct = dob.requestColorTransform()
        ColorTransforms.applyDistance(context, ct, distance, material)
        dob.applyColorTransform()
    }

    protected open fun doInit() {
    }

    protected open fun doCreatePreloadTask(): Task? = null

    protected open fun doAttach() {
    }

    protected open fun doAfterAttach() {
    }

    protected open fun doDetach() {
    }

    protected open fun doLayout() {
    }

    protected open fun doPlay(play: Boolean) {
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
    }

    protected open fun doHalfDayTick() {
    }

    protected open fun doSpecialEvent(name: String): Boolean = false

    protected open fun doDispose() {
    }

    override fun toString(): String = "${javaClass.simpleName}(path=$path)"
}
