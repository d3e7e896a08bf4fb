package yo.lib.mp.gl.landscape.context

import java.util.Calendar
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * What a landscape shows: the season (at first the one of the current month) and the light, 1 in full day and less
 * toward night. Each change is told through [onChange] as a [DeltaEvent] with a [LandscapeContextDelta].
 */
class LandscapeContext {
    class SeasonState(var seasonId: String)

    val onChange = Signal<Event>()
    private val seasonState = SeasonState(SeasonMap.seasonForMonth(Calendar.getInstance().get(Calendar.MONTH)))

    var light = 1f
        private set

    fun getSeasonState(): SeasonState = seasonState

    fun setSeasonId(value: String) {
        if (seasonState.seasonId == value) return
        seasonState.seasonId = value
        onChange.dispatch(DeltaEvent(LandscapeContextDelta().apply { season = true }))
    }

    fun setLight(value: Float) {
        if (light == value) return
        light = value
        onChange.dispatch(DeltaEvent(LandscapeContextDelta().apply { light = true }))
    }

    /**
     * The tint of the ground at [distance] in this light.
     */
    fun computeColorTransform(ct: FloatArray, distance: Float) {
        ColorTransforms.applyDistance(this, ct, distance, "ground")
    }
}
