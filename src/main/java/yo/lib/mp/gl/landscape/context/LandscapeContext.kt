package yo.lib.mp.gl.landscape.context

import java.util.Calendar
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import sound.SoundManager
import yo.lib.mp.gl.landscape.context.thunder.ThunderContext
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * What a landscape shows: the season (at first the one of the current month), the light, 1 in full day and less
 * toward night, the day (at first today), the weather's [thunder], and whether the Easter egg hunt is on. Each change
 * of season, light or day is told through [onChange] as a [DeltaEvent] with a [LandscapeContextDelta]. Its sounds
 * play through its sound manager.
 */
class LandscapeContext {
    class SeasonState(var seasonId: String)

    val onChange = Signal<Event>()
    /**
     * The season of the current month at construction; Calendar months start at 0.
     */
    private val seasonState = SeasonState(SeasonMap.seasonForMonth(Calendar.getInstance().get(Calendar.MONTH)))

    var light = 1f
        private set

    val thunder = ThunderContext()
    private val day = Calendar.getInstance()
    private var eggHuntActive = false
    /**
     * The sound manager is made on first use only.
     */
    private val sounds by lazy { SoundManager() }

    fun getSeasonState(): SeasonState = seasonState

    fun setSeasonId(value: String) {
        if (seasonState.seasonId == value) return
        seasonState.seasonId = value
        // Each delta flags one field; listeners check the flag they care about.
        onChange.dispatch(DeltaEvent(LandscapeContextDelta().apply { season = true }))
    }

    fun setLight(value: Float) {
        // The same light again dispatches nothing.
        if (light == value) return
        light = value
        onChange.dispatch(DeltaEvent(LandscapeContextDelta().apply { light = true }))
    }

    /**
     * Sets the day shown to the one of [timeMs].
     */
    fun setDay(timeMs: Long) {
        // Day and year are compared, so a new time on the same date dispatches nothing.
        val old = day.get(Calendar.DAY_OF_YEAR) to day.get(Calendar.YEAR)
        // The day and its weekend test follow the default time zone.
        day.timeInMillis = timeMs
        if (old == day.get(Calendar.DAY_OF_YEAR) to day.get(Calendar.YEAR)) return
        onChange.dispatch(DeltaEvent(LandscapeContextDelta().apply { this.day = true }))
    }

    fun isWeekend(): Boolean = day.get(Calendar.DAY_OF_WEEK).let { it == Calendar.SATURDAY || it == Calendar.SUNDAY }

    fun isEggHuntActive(): Boolean = eggHuntActive

    fun setEggHuntActive(value: Boolean) {
        // The egg hunt dispatches no change.
        eggHuntActive = value
    }

    fun getSoundManager(): SoundManager = sounds

    /**
     * The tint of the ground at [distance] in this light.
     */
    fun computeColorTransform(ct: FloatArray, distance: Float) {
        ColorTransforms.applyDistance(this, ct, distance, "ground")
    }
}
