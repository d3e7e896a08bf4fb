package yo.lib.mp.gl.landscape.core

import geom.Projector
import graph.WalkGraph
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape: a tree of parts on a [LandscapeView]. [init] builds it on a renderer (the subclass makes its view
 * and parts in [doInit]); [createPreloadTask] loads what the parts need first; adding the view to the stage
 * attaches the parts and lays them out, and [doContentReady] follows once per attach, when no part load is pending
 * and every part shows its content. The play state and the context's changes reach every part; [dispose] ends them.
 */
open class Landscape {
    lateinit var renderer: MpPixiRenderer
        private set

    /**
     * The landscape's stored state; the landscape's assets are in the folder named by its id.
     */
    @JvmField
    var info: LandscapeInfo? = null
    private var view: LandscapeView? = null
    private var walkGraph: WalkGraph? = null
    private val context = LandscapeContext()
    private var play = false
    private var pendingLoadCount = 0
    private val downloadTasks = ArrayList<Task>()
    private var isAttached = false
    private var isContentReady = false
    private var disposed = false

    /**
     * The context dispatches only DeltaEvents with a LandscapeContextDelta; any other event fails
     * these casts.
     */
    private val contextListener = EventListener<Event> { event ->
        getView().parts.landscapeContextChange((event as DeltaEvent).delta as LandscapeContextDelta)
    }

    private val halfDayListener = EventListener<Any?> { getView().parts.halfDayTick() }

    val stage: PixiStage?
        get() = renderer.stage

    /**
     * The app's assets folder of this landscape, e.g. "landscape/village2" for the id "village2".
     */
    val assetsDir: String
        get() = "landscape/" + AppdataServer.resolveNativeLandscapePath(getInfo().id)

    fun init(renderer: MpPixiRenderer) {
        this.renderer = renderer
        // doInit must set the view, since getView throws while it is unset.
        doInit()
        getView().parts.init(this)
        // Context changes reach the parts only after init; dispose removes this listener.
        context.onChange.add(contextListener)
    }

    /**
     * The parts' preload tasks together; a part's failure does not fail the others.
     */
    fun createPreloadTask(): Task {
        val task = CompositeTask()
        task.setName("Landscape.preload")
        getView().parts.collectPreloadTasks(task)
        return task
    }

    fun getView(): LandscapeView = checkNotNull(view)

    fun setView(value: LandscapeView) {
        view = value
    }

    fun getProjector(): Projector = getView().getProjector()

    fun getWalkGraph(): WalkGraph? = walkGraph

    fun setWalkGraph(value: WalkGraph?) {
        walkGraph = value
    }

    fun getContext(): LandscapeContext = context

    fun getInfo(): LandscapeInfo = checkNotNull(info)

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        // A repeated value reaches no part.
        if (play == value) return
        play = value
        // The thunder, the subclass, then the parts learn of the play change, in that order.
        context.thunder.setPlay(value)
        doPlayChange(value)
        getView().parts.setPlay(value)
    }

    fun onPartLoadStart() {
        pendingLoadCount++
    }

    fun onPartLoadFinish() {
        // Each finish must follow a start; readiness is checked on every finish.
        pendingLoadCount--
        contentReady()
    }

    private fun contentReady() {
        // Runs once per attach; detach clears the flag so the next attach can run it again.
        if (isContentReady || !isAttached || pendingLoadCount > 0 || !getView().parts.isContentShown()) return
        isContentReady = true
        doContentReady()
    }

    /**
     * Keeps [task] until it finishes; a download still running when the landscape is disposed is cancelled.
     */
    fun addDownloadTask(task: Task) {
        downloadTasks.add(task)
        // Removed on finish, so only running tasks remain to cancel.
        task.onFinishSignal.addOnce { downloadTasks.remove(task) }
    }

    /**
     * Passes a named event (a debug command) to the parts until one takes it.
     */
    fun specialEvent(name: String): Boolean = getView().parts.specialEvent(name)

    internal fun attach(stage: PixiStage) {
        isAttached = true
        // The projector is set before the parts attach, so they lay out with it.
        doLayout()
        stage.onHalfDayTick.add(halfDayListener)
        getView().parts.attach()
        contentReady()
    }

    internal fun detach(stage: PixiStage) {
        stage.onHalfDayTick.remove(halfDayListener)
        getView().parts.detach()
        isAttached = false
        isContentReady = false
    }

    internal fun layout() {
        // Layout before attach does nothing; attach does its own layout.
        if (!isAttached) return
        doLayout()
        getView().parts.layout()
    }

    fun dispose() {
        // A second dispose does nothing.
        if (disposed) return
        disposed = true
        context.onChange.remove(contextListener)
        // The view leaves its parent before the subclass cleans up.
        view?.let { it.parent?.removeChild(it) }
        doDispose()
    }

    protected open fun doInit() {
    }

    /**
     * Gives the view the projector of its field of view.
     */
    protected open fun doLayout() {
        // A new projector on every layout; actors compare it by identity and place themselves
        // again.
        getView().setProjector(getView().createProjector())
    }

    protected open fun doContentReady() {
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    protected open fun doDispose() {
        // A copy is walked because a cancel may finish a task, whose handler removes it from the
        // list.
        for (task in downloadTasks.toList()) task.cancel()
        getView().parts.dispose()
        getView().dispose()
    }
}
