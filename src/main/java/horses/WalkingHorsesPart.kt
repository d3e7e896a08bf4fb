/*
 * Loads two texture atlases, turns them into vector sources for two horse roles, and spawns
 * animated WalkingHorsePart children into randomly chosen areas. Sources arrive either through the
 * preload task or, after attach, through a deferred load that spawnTimer starts. walkTimer then
 * adds one horse per tick until the maximum count is reached, playback stops or the season is
 * winter. loadedSources holds the sources in use, and roleToPreload marks the one role waiting for
 * a deferred load. doInit must run before loadSource, because loadAtlases creates the arrays that
 * loadSource reads.
 */
package horses

import kotlin.random.Random

import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.VectorSource
import rs.lib.mp.pixi.PixiRenderTarget
import rs.lib.mp.pixi.PixiDensity
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.Task

import math.MathUtil

import core.AppLog
import core.DebugFlags

import errors.ErrorReporter

import device.DisplayInfo

import time.Timer

import yo.lib.mp.gl.landscape.core.LandscapePart

import zb.VectorSourceFactory

class WalkingHorsesPart(name: String, type: String? = null) : LandscapePart(name, type) {
  lateinit var areas: ArrayList<HorseArea>
  var scale: Float = 1.0f
  private var marfaCount = 0
  private var millieCount: Int = 0
  private var rolesLoadedCount: Int = 0
  /**
   * Created only in doCreatePreloadTask, and finished by rolesLoadedCallback once both roles have
   * reported.
   */
  private lateinit var rolesLoadedTask: ParallelTask
  private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
  private lateinit var horseSources: Array<VectorSource?>
  private var loadedSources = arrayOfNulls<VectorSource>(2)
  private var roleToPreload: Int = -1
  /**
   * Despite its name, this timer only delays the deferred source load that doAttach schedules;
   * walkTimer drives the spawning.
   */
  private val spawnTimer = Timer(1000, 1)
  private val walkTimer = Timer(1000, 1)
  private val rolesLoadedCallback =
    object : VectorSource.Callback {
      override fun onSourceLoaded(source: VectorSource?) {
        // Runs once per role requested in doCreatePreloadTask, so the second call finishes the
        // task whether or not a load failed with a null source.
        rolesLoadedCount++
        if (rolesLoadedCount == 2) {
          rolesLoadedTask.done()
        }
      }
    }
  private val ignitePreloadListener = object : EventListener<Event> {
    override fun onEvent(e: Event) {
      if (roleToPreload == -1) {
        AppLog.info("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
        return
      }
      loadSource(roleToPreload, vectorSourceCallback)
    }
  }

  /**
   * Stores the deferred source under roleToPreload and clears that role so repeated callbacks are
   * ignored; it arms spawning only outside winter.
   */
  private val vectorSourceCallback = object: VectorSource.Callback {
    override fun onSourceLoaded(source: VectorSource?) {
      if (!isAttached) return
      if (source == null) return
      if (roleToPreload == -1) {
        AppLog.info("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
        return
      }
      loadedSources[roleToPreload] = source
      roleToPreload = -1
      if (!isNotWinter()) return
      updateSpawnTimer()
    }
  }

  /**
   * Each walkTimer tick adds one playing horse and then re-evaluates the timer, which rearms it
   * with a new delay while there is room for more horses.
   */
  private val updateListener =
      object : EventListener<Event> {
          override fun onEvent(e: Event) {
              if (DebugFlags.isFrozen) return
              addHorseAndPlay()
              updateSpawnTimer()
          }
      }

  init {
    setDistance(1000F)
  }

  private fun addHorseAndPlay() {
    val part = createHorse()
    part.play()
  }

  private fun updateSpawnTimer() {
    // Two horses are allowed only when role 0 is loaded and there is not exactly one area with
    // distinct x1 and x2; for example, a single area with x1 0 and x2 500 allows one horse.
    val maxHorses = if (loadedSources[0] != null && (areas.size != 1 || areas[0].x1 == areas[0].x2)) 2 else 1
    var wantTimer = false
    if (isPlay && hasSources() && isNotWinter() && children.size < maxHorses) {
      wantTimer = true
    }
    // Returns early when the timer already matches the wanted state, so a running timer's delay is
    // not reset on every call.
    if (wantTimer == walkTimer.isRunning()) {
      return
    }
    if (!wantTimer) {
      walkTimer.stop()
      return
    }
    var delay = 1000L
    if (children.size > 0) {
      // The first horse comes after 1 s; later ones wait a random 10 to 60 s, for example 23.5
      // gives 23500 ms.
      delay = (MathUtil.randomRange(10F, 60F) * 1000F).toLong()
    }
    if (DebugFlags.isFrozen) return
    walkTimer.setDelay(delay)
    walkTimer.reset()
    walkTimer.start()
  }

  private fun createHorse(): WalkingHorsePart {
    var area: HorseArea
    if (children.size == 0) {
      area = areas[MathUtil.randomInt(0, areas.size-1)]
    } else {
      // chose area different from previous, if possible
      val indexOldArea = (children[0] as WalkingHorsePart).area
      val indexArea = MathUtil.randomInt(0, areas.size-1)
      area = areas[indexArea]
      if (indexOldArea === area && areas.size > 1) {
        val otherIndex = if (indexArea == 0) 1 else 0
        area = areas[otherIndex]
      }
    }

    val millieLoaded = loadedSources[0] != null
    val marfaLoaded = loadedSources[1] != null
    val millieLoadedBit = if (millieLoaded) 1 else 0
    val marfaLoadedBit = if (marfaLoaded) 1 else 0
    val marfaAllowedBit: Int = if (marfaCount != 1) marfaLoadedBit else 0
    // The starting role is 0 when role 0 is loaded and 1 otherwise; with both loaded, role 1 has a
    // 50% chance unless marfaCount is exactly 1, so after one Marfa only Millie is picked.
    var role = millieLoadedBit.inv() and 1
    if (millieLoaded) {
      if (!((Random.nextFloat() < 0.5f) && (marfaAllowedBit != 0))) {
        millieCount++
      } else {
        marfaCount++
        role = 1
      }
    } else {
      marfaCount++
      role = 1
    }
    val part = addHorsePart(role, area)
    add(part)
    var color = 0xffffff
    when (role) {
      0 -> {
        var x = "Millie"
        part.addLabel(x)
        // The second Millie gets an extra label and colour, and weekend labels set later override
        // the colour.
        if (millieCount == 2) {
            x = "Franky"
            part.addLabel(x)
            color = 0xe5e4e4
        }
        if (Random.nextFloat() < 0.05f) {
            val x = "Oilly"
            part.addLabel(x)
            color = 0x555555
        }
        if (context.isWeekend()) {
            val x = "Billy"
            part.addLabel(x)
            color = 0xbf9260
            if (millieCount == 2) {
                val x = "Washy"
                part.addLabel(x)
                color = 0xedbe8a
            }
        }
      }
      1 -> {
        val label = "Marfa"
        part.addLabel(label)
      }
    }
    part.setColor(color)
    return part
  }

  // Horses are shown in every season except winter
  private fun isNotWinter(): Boolean {
    return context.getSeasonState().seasonId != "winter"
  }

  private fun hasSources():Boolean {
    return loadedSources[0] != null || loadedSources[1] != null
  }

  private fun loadAtlases() {
    // High-density screens, at 240 dpi or more, load the atlases with priority 3, and others with
    // -1.
    val priority = if (DisplayInfo.getDpi() >= 240) 3 else -1
    horseAtlasTasks = Array(2, { null })
    horseSources = Array(2, { null })
    var task = TextureAtlasLoadTask(renderer, "landscape/share/animal/horse", 2)
    task.priority = priority
    horseAtlasTasks[0] = task
    task = TextureAtlasLoadTask(renderer, "landscape/share/animal/cow", 2)
    task.priority = priority
    horseAtlasTasks[1] = task
  }

  private fun totalUpdate() {
    if (!isNotWinter()) {
      removeAllHorses()
    }
    updateSpawnTimer()
  }

  private fun spawnInitialHorse() {
    if (loadedSources[0] != null) {
      areas.size
    }
    // Always creates exactly one horse.
    for (i in 0 until 1) {
      val part = createHorse()
      part.play()
    }
  }

  private fun removeAllHorses() {
    if (!hasSources()) return
    // Takes the last child each pass and disposes its role's source and the part; the loop ends
    // only when children is empty, so each dispose must take the part out of children.
    while (children.size != 0) {
      val part = children[children.size-1] as WalkingHorsePart
      val index = part.source.index
      checkNotNull(loadedSources[index]).dispose()
      // because parts cross reference sources
      // parts must be disposed as well
      part.dispose()
    }
  }

  private fun spawnHorseWithCommand() {
    val horse = createHorse()
    horse.startWalk()
    horse.playIdle()
  }

  override fun doAttach() {
    var role = -1
    // Picks which single role to load later if role 0 has no source yet.
    if (Random.nextFloat() < 0.5f) {
        role = 0
    } else {
        role = 1
    }
    loadedSources[0] = getSource(0)
    loadedSources[1] = getSource(1)
    if (loadedSources[0] == null) {
      if (role == -1) {
        ErrorReporter.report(IllegalStateException("role is -1"))
      }
      roleToPreload = role
      // Defers the load by one spawnTimer tick so attaching does not wait on atlas decoding.
      spawnTimer.onTick.add(ignitePreloadListener)
      spawnTimer.start()
    }
    if (isNotWinter() && hasSources() && !DebugFlags.isFrozen) {
        spawnInitialHorse()
    }
    walkTimer.onTick.add(updateListener)
    updateSpawnTimer()
  }

  override fun doCreatePreloadTask(): Task? {
    // Preloading happens only in frozen or forced-preload debug modes; otherwise sources load
    // lazily after attach.
    if (!DebugFlags.isFrozen && !DebugFlags.isPreloadForced) return null
    val task = ParallelTask()
    rolesLoadedTask = task
    loadSource(0, rolesLoadedCallback)
    loadSource(1, rolesLoadedCallback)
    return task
  }

  override fun doDetach() {
    removeAllHorses()
    // Listeners are removed before the timers stop, so that no tick runs against a detached part.
    spawnTimer.onTick.remove(ignitePreloadListener)
    spawnTimer.stop()
    walkTimer.onTick.remove(updateListener)
    walkTimer.stop()
  }

  override fun doDispose() {
    if (horseAtlasTasks[0] != null) {
      val task = horseAtlasTasks[0]!!
      // Unfinished atlas tasks are cancelled, and an atlas is disposed only when its task
      // succeeded.
      if (!task.isFinished()) {
          task.cancel()
      }
      if (task.isSuccess()) {
          task.getAtlas().dispose()
      }
    }
    if (horseAtlasTasks[1] != null) {
      val task = horseAtlasTasks[1]!!
      if (!task.isFinished()) {
          task.cancel()
      }
      if (task.isSuccess()) {
          task.getAtlas().dispose()
      }
    }
    if (horseSources[0] != null) {
        horseSources[0]!!.release()
    }
    if (horseSources[1] != null) {
        horseSources[1]!!.release()
    }
  }

  override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
    if (!hasSources()) return
    // Only season or day changes matter here, because they can switch winter on or off, which
    // clears the horses and re-evaluates spawning.
    if (!delta.season && !delta.day) return
    totalUpdate()
  }

  override fun doPlay(play: Boolean) {
    // Pausing only pauses walkTimer; resuming also re-checks whether a new spawn should be
    // scheduled.
    walkTimer.setPlaying(play)
    if (play) {
        updateSpawnTimer()
    }
  }

  override fun doSpecialEvent(name: String): Boolean {
    // The "q" event spawns a horse that starts walking at once rather than calling play.
    if ("q" == name) {
      spawnHorseWithCommand()
      return true
    }
    return false
  }

  override fun doInit() {
    loadAtlases()
  }

  fun addHorsePart(index: Int, area: HorseArea): WalkingHorsePart {
    // Throws if neither role is loaded, and checkNotNull also fails if the requested role alone is
    // missing.
    if (!hasSources()) {
      throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
    }
    val source = checkNotNull(loadedSources[index])
    val dList = source.animations
    val n = children.size
    // Child names are numbered from the current count, so the first horse is "horse1".
    val part = WalkingHorsePart(this, area, index, dList, "horse" + (n + 1) )
    part.setDistance(getDistance())
    var tileScale = 1.0f
    val textureId = dList[0].subTextures[0].texture.level
    if (textureId != -1) {
      // The scale is compensated for texture density; for example, a level whose scale is twice
      // that of level 1 gives tileScale 2 and halves the part scale.
      tileScale = PixiDensity.getScale(textureId) / PixiDensity.getScale(1)
    }
    val container = part.source
    part.setScale(scale / tileScale)
    val k = vectorScale
    // The vertical position is the area's y scaled by vectorScale.
    container.setWorldY(area.y * k)
    area.onHorseAdded()
    return part
  }

  fun removeHorsePart(part: WalkingHorsePart) {
    part.dispose()
    updateSpawnTimer()
  }

  fun loadSource(index: Int, callback: VectorSource.Callback) {
    // A cached source is delivered synchronously; otherwise the source is built once the atlas
    // task finishes.
    if (horseSources[index] != null) {
      callback.onSourceLoaded(horseSources[index])
      return
    }
    if (horseAtlasTasks[index] == null) return
    val task = horseAtlasTasks[index]!!
    val e = object: EventListener<Event> {
      override fun onEvent(e: Event) {
        // The listener removes itself so that it fires only once per request.
        task.onFinishSignal.remove(this)
        waitForAtlas(index, task, callback)
      }
    }
    if (task.isFinished()) {
        waitForAtlas(index, task, callback)
        return
    }
    task.onFinishSignal.add(e)
    // An already running task is not restarted; the listener just waits for it to finish.
    if (!task.isRunning()) {
        task.start()
    }
  }

  fun getSource(index: Int): VectorSource? {
    return horseSources[index]
  }

  private fun waitForAtlas(index: Int, task: TextureAtlasLoadTask, callback: VectorSource.Callback) {
    task.requestAtlas(
      object : TextureAtlasLoadTask.AtlasCallback {
        override fun onResult(renderTarget: PixiRenderTarget?) {
          // A failed atlas reaches the callback as null and is not cached, so a later loadSource
          // call tries again.
          if (renderTarget == null) {
            callback.onSourceLoaded(null)
            return
          }
          horseSources[index] = VectorSourceFactory.create(index, renderTarget)
          callback.onSourceLoaded(horseSources[index])
        }
      }
    )
  }

  companion object {

  }
}
