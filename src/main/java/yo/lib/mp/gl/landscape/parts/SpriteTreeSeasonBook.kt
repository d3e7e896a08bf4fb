/*
 * Loads one sprite tree per season, either from packaged assets or from downloaded appdata, and
 * shows its root inside the part's display object. A load starts when the renderer's stage becomes
 * ready, or at attach if the part was detached then. Loads also start on attach, on a season
 * change, or as a preload task. Each task's start and finish callbacks notify the landscape, and a
 * successful tree replaces the previous one. While no tree is shown, a landscape stub covers the
 * ground area; it is removed after the new tree fades in.
 */
package yo.lib.mp.gl.landscape.parts

import errors.ErrorReporter
import core.AppLog
import core.DebugFlags
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.RenderTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeRemoteLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import time.Timer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.location.climate.SeasonMap

open class SpriteTreeSeasonBook(name: String) : SeasonBookBase(name) {
    /**
     * Version passed to remote loads. Only setNativeLandscape sets it.
     */
    private var assetVersion = 0
    private var nativeLandscapePath: String? = null
    private var seasonSubfolder: String? = null
    /**
     * True from attachSpriteTree until the next clearSpriteTree, that is, while a loaded tree root
     * is in the display list.
     */
    protected var isContainerReady = false
    private var seasonLoadTask: RenderTask? = null
    private var spriteTree: SpriteTree? = null
    private var landscapeStub: LandscapeStub? = null
    /**
     * Season of the load in flight. updateSeasonLoad compares against it to avoid restarting the
     * same season, and applyLoadedSeasonTree throws if it is null.
     */
    private var loadingSeasonId: String? = null
    private var seasonFadeInTimer: Timer? = null
    private var seasonFadeAlpha = 0f
    /**
     * Set when the stage became ready while detached. doAttach consumes it and starts that load
     * instead of attaching a stored tree.
     */
    private var pendingSeasonLoad = false
    private var seasonLoadStarted = false

    // 1 - assets, 2 - appdata
    private var fileResidence = 1
    /**
     * When false, no stub is created, so the area stays empty until a tree is attached.
     */
    protected var showStub = true


    private val onStageReadyListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (isAttached) {
                startSeasonLoad()
            } else {
                pendingSeasonLoad = true
            }
        }
    }

    private val loadStartListener = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            seasonLoadStarted = true
            // The start is recorded even for a disposed part, but the landscape is then not
            // notified.
            if (isDisposed) {
                ErrorReporter.report(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
                return
            }
            landscape.onPartLoadStart()
        }
    }

    private val loadFinishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (!seasonLoadStarted) {
                AppLog.warning("Season load start is not recorded, path=${path}")
            }
            seasonLoadStarted = false
            applyLoadedSeasonTree()
            // Also runs after a failed load or a load into a disposed part, since
            // applyLoadedSeasonTree returns normally in both cases.
            landscape.onPartLoadFinish()
        }

        // Unhooks the finished task and clears the in-flight fields first, so a failed task leaves
        // the previous tree and seasonId in place. A successful tree in a disposed part is
        // disposed at once. Otherwise seasonId moves to the loaded season, the old tree is
        // detached if attached and then disposed, and the new tree is attached if the part is
        // attached.
        private fun applyLoadedSeasonTree() {
            val task = checkNotNull(seasonLoadTask)
            check(!task.isRunning()) { "seasonLoadTask is running" }
            check(task.isStarted()) { "seasonLoadTask was not started" }
            val loadedSeasonId = loadingSeasonId ?: throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=$this")
            task.onStartSignal.remove(loadStartListener)
            task.onFinishCallback = null
            seasonLoadTask = null
            loadingSeasonId = null
            if (!task.isSuccess()) return
            if (isDisposed) {
                checkNotNull(task.spriteTree).dispose()
                return
            }
            seasonId = loadedSeasonId
            if (isAttached) clearSpriteTree()
            spriteTree?.dispose()
            spriteTree = task.spriteTree
            val landscapeInfo = landscape.getInfo()
            if (spriteTree == null) {
                error(
                    "spriteTree is null" +
                        ", loadedSeasonId=" + loadedSeasonId +
                        ", landscape=" + landscapeInfo.id +
                        ", task.error=" + task.getError() +
                        ", task.isSuccess=" + task.isSuccess() +
                        ", task.isCancelled=" + task.isCancelled()
                )
            }
            if (isAttached) {
                attachSpriteTree()
            }
        }
    }

    private val fadeInTickListener = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            val timer = checkNotNull(seasonFadeInTimer)
            // Advances by elapsed milliseconds divided by 600. With 16 ms ticks, alpha rises about
            // 0.027 per tick and passes 1 after 38 ticks.
            seasonFadeAlpha += timer.getDeltaMs() / 600f
            if (seasonFadeAlpha > 1f) {
                seasonFadeAlpha = 1f
                timer.stop()
                timer.onTick.remove(this)
                seasonFadeInTimer = null
                // The stub goes only once the tree is fully opaque, so it stays under the fading
                // tree.
                if (landscapeStub != null) removeLandscapeStub()
            }
            applyCustomContainerAlpha()
        }
    }

    override fun doInit() {
        renderer.onStageReady.add(onStageReadyListener)
    }

    override fun doDispose() {
        renderer.onStageReady.remove(onStageReadyListener)
        // A running task is cancelled. An idle one only loses its start and finish hooks.
        val task = seasonLoadTask
        if (task != null) {
            AppLog.info("seasonLoadTask.isRunning()=" + task.isRunning())
            if (task.isRunning()) {
                task.cancel()
            } else {
                task.onStartSignal.remove(loadStartListener)
                task.onFinishCallback = null
            }
            seasonLoadTask = null
        }
        // This part owns the current tree and disposes it here; clearSpriteTree only takes it off
        // the display.
        spriteTree?.dispose()
        spriteTree = null
        seasonFadeInTimer?.stop()
        seasonFadeInTimer?.onTick?.remove(fadeInTickListener)
        seasonFadeInTimer = null
        super.doDispose()
    }

    private fun startSeasonLoad() {
        // A tree already shown is removed first, leaving an empty container while the new season
        // loads.
        if (customContainer != null) {
            clearSpriteTree()
        }
        if (landscapeStub == null && showStub) createLandscapeStub()
        // The earlier load is cancelled before its replacement is stored, so only one task is
        // tracked.
        seasonLoadTask?.cancel()
        val seasonId = resolveSeasonId()
        loadingSeasonId = seasonId
        val task = createSeasonLoadTask(renderer, seasonId)
        task.start()
        seasonLoadTask = task
    }

    protected fun onSpriteTreeAttached() {
    }

    protected fun onSpriteTreeDetached() {
    }

    private fun createSeasonLoadTask(renderer: MpPixiRenderer, seasonId: String): RenderTask {
        val task = when (fileResidence) {
            1 -> createAssetLoadTask(renderer, seasonId)
            2 -> createAppdataLoadTask(renderer, seasonId)
            else -> error("Unexpected fileResidence=" + fileResidence)
        }
        // Both hooks go on every task from either source, so start and finish reach the landscape
        // the same way.
        task.onStartSignal.add(loadStartListener)
        task.onFinishCallback = loadFinishListener
        return task
    }

    private fun attachSpriteTree() {
        isContainerReady = true
        val spriteTree = checkNotNull(spriteTree)
        val container = checkNotNull(spriteTree.getRoot())
        ((dob as DisplayObjectContainer)).addChild(container)
        setContainer(container)
        // Fade-in runs only when a stub was covering the area.
        if (landscapeStub != null) startFadeIn()
        onSpriteTreeAttached()
    }

    private fun removeLandscapeStub() {
        val container = dob as DisplayObjectContainer
        val stub = checkNotNull(landscapeStub)
        container.removeChild(stub)
        stub.dispose()
        landscapeStub = null
    }

    private fun clearSpriteTree() {
        isContainerReady = false
        onSpriteTreeDetached()
        val seasonFadeInTimer = seasonFadeInTimer
        seasonFadeInTimer?.stop()
        seasonFadeInTimer?.onTick?.remove(fadeInTickListener)
        this.seasonFadeInTimer = null
        val customContainer = customContainer
        if (customContainer != null) {
            val container = dob as DisplayObjectContainer
            if (customContainer.parent == container) {
                container.removeChild(customContainer)
            }
        }
        // The part keeps an empty container rather than none. The tree object itself stays in
        // spriteTree for a later attach.
        setContainer(DisplayObjectContainer())
    }

    private fun markSeasonFileUsage(path: String) {
        // The text after the last slash must be in SeasonMap.SEASONS; for example, 'a/b/summer'
        // yields 'summer' to check. A path with no slash throws.
        val index = path.lastIndexOf("/")
        if (index == -1) throw IllegalStateException("slash missing in path")
        val season = path.substring(index + 1)
        if (!SeasonMap.SEASONS.contains(season)) {
            ErrorReporter.setExtra("season", season)
            ErrorReporter.setExtra("filePath", path)
            throw IllegalStateException("File name is not a season")
        }
        val duration = if (DebugFlags.enabled) 12 * 60 * 60 * 1000L // half a day
        else 7 * 24 * 60 * 60 * 1000L // a week
        YoModel.appdataRepo.markFileUsage(path, duration)
    }

    /**
     * The path argument receives the season id from createSeasonLoadTask. The file is fetched into
     * the native landscape folder and marked as used once loading begins.
     */
    private fun createAppdataLoadTask(renderer: MpPixiRenderer, path: String): RenderTask {
        val url = AppdataServer.LANDSCAPE_ROOT_URL + "/" + nativeLandscapePath
        val filePath = nativeLandscapePath + "/" + path
        val relativePath = AppdataServer.buildRelativePathForLandscapeResource(filePath)
        val folderPath = "appdata/landscape/" + nativeLandscapePath
        val task = SpriteTreeRemoteLoadTask(renderer, path, assetVersion, url, folderPath)
        task.priority = 12
        task.onLoadStarted.addOnce(object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                markSeasonFileUsage(relativePath)
            }
        })
        // Added once, so the task joins the landscape's download list the first time it starts.
        task.onStartSignal.addOnce(object : EventListener<Event?> {
            override fun onEvent(event: Event?) {
                landscape.addDownloadTask(task)
            }
        })
        return task
    }

    private fun createAssetLoadTask(renderer: MpPixiRenderer, path: String): RenderTask {
        val url = buildAssetUrl(path)
        return SpriteTreeDiskLoadTask(renderer, url, 4)
    }

    private fun scheduleFileUsageMark() {
        val seasonId = this.seasonId
        // Only downloaded seasons have appdata files to mark.
        if (seasonId == null || fileResidence != 2) return
        val relativePath = AppdataServer.buildRelativePathForLandscapeResource(nativeLandscapePath + "/" + seasonId)
        // Runs later on the thread controller, so it checks disposal again when it runs.
        val fileUsageMarkTask = object : Function0<Unit> {
            override fun invoke() {
                if (isDisposed) {
                    return
                }
                markSeasonFileUsage(relativePath)
            }
        }
        Platform.getThreadController().post(fileUsageMarkTask)
    }

    private fun applyCustomContainerAlpha() {
        val container = checkNotNull(customContainer)
        container.alpha = seasonFadeAlpha
    }

    /**
     * Valid only while attached and after a tree is loaded. A null key returns null without
     * touching the tree.
     */
    override fun buildDobForKeyOrNull(key: String?): DisplayObject? {
        if (!isAttached) throw IllegalStateException("SeasonBook is not attached")
        return if (key == null) null else checkNotNull(spriteTree).createByKey(key)
    }

    override fun doAttach() {
        if (pendingSeasonLoad) {
            pendingSeasonLoad = false
            startSeasonLoad()
            return
        }
        val tree = spriteTree
        if (tree == null) {
            // With no tree yet, the stub holds the area until a load finishes.
            if (showStub) createLandscapeStub()
            return
        }
        if (tree.getRoot() == null) {
            throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=" + seasonId + ", path=" + path)
        }
        attachSpriteTree()
        // The stored tree may belong to an older season, so a newer one is loaded after it is
        // shown.
        updateSeasonLoad()
    }

    override fun doDetach() {
        if (landscapeStub != null) removeLandscapeStub()
        // Detaches only; the tree is kept for the next attach.
        clearSpriteTree()
    }

    override fun doCreatePreloadTask(): Task {
        val seasonId = resolveSeasonId()
        // A preload must be the first load. The task is stored so the finish handler can find it,
        // and it is wrapped in a 2000 ms TimeoutTask without being started here.
        if (seasonLoadTask != null) {
            error("seasonLoadTask is not null, seasonId=" + seasonId)
        }
        loadingSeasonId = seasonId
        val seasonLoadTask = createSeasonLoadTask(renderer, seasonId).also { seasonLoadTask = it }
        val result = TimeoutTask(2000L, seasonLoadTask)
        result.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask")
        return result
    }

    override fun doSeasonChange() {
        updateSeasonLoad()
    }

    override fun doHalfDayTick() {
        scheduleFileUsageMark()
    }

    private fun updateSeasonLoad() {
        val seasonId = resolveSeasonId()
        val loadingSeasonId = this.loadingSeasonId
        // If the in-flight load already targets the wanted season, nothing changes. A load for
        // another season is cancelled.
        if (loadingSeasonId != null) {
            if (loadingSeasonId == seasonId) return
            val seasonLoadTask = checkNotNull(seasonLoadTask)
            seasonLoadTask.cancel()
            this.seasonLoadTask = null
        }
        // A tree already of the wanted season needs no new load.
        if (this.seasonId == seasonId) return
        if (seasonLoadTask != null) {
            error("seasonLoadTask is not null, seasonId=$seasonId")
        }
        this.loadingSeasonId = seasonId
        val seasonLoadTask = createSeasonLoadTask(renderer, seasonId)
        seasonLoadTask.start()
        this.seasonLoadTask = seasonLoadTask
    }

    private fun createLandscapeStub() {
        if (landscapeStub != null) {
            throw RuntimeException("landscapeStub is not null")
        }
        val view = getView()
        val landscapeStub = LandscapeStub(view)
        val baseY = view.getBaseY()
        ((dob as DisplayObjectContainer)).addChild(landscapeStub)
        // The stub spans from the view's base line, raised by vectorScale, and is as tall as the
        // view height minus baseY.
        landscapeStub.setY(baseY - vectorScale)
        landscapeStub.setWidth(view.getWidth())
        landscapeStub.setHeight(view.getHeight() - baseY)
        this.landscapeStub = landscapeStub
    }

    /**
     * Whether custom container attached.
     */
    override val hasCustomContainer: Boolean
        get() = customContainer != null

    protected fun setSpriteTree(spriteTree: SpriteTree?) {
        this.spriteTree = spriteTree
    }

    protected fun getSpriteTree(): SpriteTree? {
        return spriteTree
    }

    fun startFadeIn() {
        val stage = checkNotNull(landscape.stage)
        // With animation off, the stub is dropped and the tree is shown at full alpha at once.
        if (stage.renderer.isAnimationDisabled()) {
            if (landscapeStub != null) removeLandscapeStub()
            seasonFadeAlpha = 1f
            applyCustomContainerAlpha()
            return
        }
        seasonFadeAlpha = 0f
        applyCustomContainerAlpha()
        if (seasonFadeInTimer != null) {
            ErrorReporter.report(IllegalStateException("seasonFadeInTimer != null"))
        }
        // Ticks every 16 ms. fadeInTickListener stops it, unhooks itself and clears the field once
        // alpha passes 1.
        var timer = Timer(16L)
        timer.onTick.add(fadeInTickListener)
        timer.start()
        seasonFadeInTimer = timer
    }

    fun setNativeLandscape(landscape: Landscape, version: Int) {
        // Switches later loads to appdata downloads. The landscape's id selects the remote folder,
        // and version goes to every remote task.
        fileResidence = 2
        nativeLandscapePath = AppdataServer.resolveNativeLandscapePath(landscape.getInfo().id)
        assetVersion = version
    }

    fun setSeasonSubfolder(value: String?) {
        seasonSubfolder = value
    }


    private fun buildAssetUrl(seasonId: String): String {
        var baseUrl = landscape.assetsDir
        val ownBaseUrl = this.baseUrl
        if (ownBaseUrl != null) baseUrl = ownBaseUrl
        val subfolder = seasonSubfolder
        if (subfolder != null) baseUrl += "/" + subfolder
        return "assets://" + baseUrl + "/" + seasonId
    }

    companion object {
    }
}
