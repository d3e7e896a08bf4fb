package yo.lib.mp.gl.landscape

import app.landscape.WeatherStage
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.runUntil
import rs.lib.mp.pixi.testRenderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape of the village's assets in summer; [build] adds its parts to the view, [onReady] hears its content ready.
 */
fun testLandscape(onReady: () -> Unit = {}, build: LandscapeView.() -> Unit) = object : Landscape() {
    override fun doInit() {
        setView(LandscapeView(this))
        getView().build()
    }

    override fun doContentReady() = onReady()
}.apply {
    // The info and the season are set once the object is built, before any caller runs init, so
    // doInit and the parts see them.
    info = LandscapeInfo("village2")
    getContext().setSeasonId("summer")
}

fun weatherRenderer() = testRenderer { WeatherStage(it) }

fun startStage(renderer: MpPixiRenderer): WeatherStage {
    renderer.surface.setSize(400, 800)
    // WeatherStage.getInstance is read only after the renderer's stage exists.
    runUntil { renderer.stage != null }
    return WeatherStage.getInstance()
}
