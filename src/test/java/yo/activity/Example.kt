/*
 * Runs the whole app under Robolectric with native graphics, then makes, one after another, public
 * calls the app never makes on its own: a choice dialog, an interstitial ad, an appdata texture, a
 * seasonal village with horses and an egg, and an armature animator. A temporary folder served
 * over HTTP acts as the appdata server, so texture and season-tree loads become real requests, and
 * the server records their paths. Each step prints what it observed rather than asserting it. All
 * steps share the activity's renderer and stage, and every wait goes through idle.
 */
package yo.activity

import admob.AdmobOptions
import android.os.Looper
import app.creature.SeasonalLandscape
import app.landscape.AppdataTextureTask
import app.landscape.WeatherStage
import app.ui.MainFragment
import creature.ArmatureAnimator
import dragonBones.Armature
import easteregg.EasterEggActor
import horses.HorseArea
import horses.WalkingHorsesPart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.file.zip
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.PointerEvent
import server.FileServer
import ui.dialog.ChoiceDialogBuilder
import yo.lib.gl.creature.CreatureBody
import yo.lib.mp.ad.AdmobInterstitial
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.eggHunt.Egg
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The README's example (`mvn -B -q test -Dtest=Example`; plain `mvn test` does not run it): the public calls that
 * the program itself does not make, each made on the running app, with the stand-in server as the appdata server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    /**
     * Advances the main looper in 100 ms steps and sleeps 20 ms of real time after each, so work
     * on other threads can run. The count is ms / 100, so the remainder is dropped: idle(250)
     * advances 200 ms, and idle(50) advances nothing.
     */
    private fun idle(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    @Test
    fun run() {
        val folder = Files.createTempDirectory("appdata").toFile()
        File("src/main/assets/landscape/sky/star.png").copyTo(File(folder, "tex/star.png"))
        val tree = "src/main/assets/landscape/village2/season/summer"
        File(folder, "landscape/village2").mkdirs()
        // The folder's layout matches the request paths: tex/star.png, and
        // landscape/village2/summer_1.zip, which holds the summer tree image and its data as s.png
        // and s.bin.
        File(folder, "landscape/village2/summer_1.zip").writeBytes(zip("s.png" to File("$tree.png").readBytes(), "s.bin" to File("$tree.bin").readBytes()))
        // Every appdata load below goes to this server, which keeps the path of each request; the
        // list is printed after the village has run.
        val server = FileServer(folder).start()
        AppdataServer.rootUrl = server.url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The renderer is taken from the first fragment's GL surface, and the app then gets three
        // seconds of looper time before any of the calls below.
        val renderer = (activity.supportFragmentManager.fragments[0] as MainFragment).mainController.glSurface.renderer
        idle(3000)

        // A single-choice dialog.
        val builder = ChoiceDialogBuilder()
        builder.choices = arrayOf("City", "Keep", "Ask")
        builder.checkedIndex = 0
        builder.selectSignal.add { println("ChoiceDialogBuilder: chose $it") }
        val dialog = builder.create(activity)
        dialog.show()
        // Position 1 is the "Keep" row, while the initial check was on position 0 ("City"), so the
        // click is a change of choice.
        dialog.listView.performItemClick(null, 1, 1)

        // An interstitial ad: load, then show.
        val ad = AdmobInterstitial("interstitial", AdmobOptions(false))
        ad.load()
        idle(100)
        println("AdmobInterstitial: loaded=${ad.isLoaded}")
        // show is called whatever isLoaded printed, after only 100 ms of loading.
        ad.show(activity)

        // A texture from the appdata server.
        val texture = AppdataTextureTask(renderer, "tex/star.png", 1)
        // Loads tex/star.png from the folder copied above; requireTexture is read only after a
        // second of idling, so the task has had time to finish.
        texture.start()
        idle(1000)
        println("AppdataTextureTask: success=${texture.isSuccess()}, width=${texture.requireTexture().width}")

        // A village whose season trees come from the appdata server, with horses, an egg and an animated body.
        val village = SeasonalLandscape()
        village.info = LandscapeInfo("village2")
        village.getContext().setSeasonId("summer")
        // info and season are set before init, so init works with village2 in summer.
        village.init(renderer)
        // The season book is looked up among the view's parts after init. setNativeLandscape then
        // points it at the village, and the printed request list shows whether its trees were
        // fetched as summer_1.zip.
        val book = village.getView().parts.children.first { it is SpriteTreeSeasonBook } as SpriteTreeSeasonBook
        book.setNativeLandscape(village, 1)
        val horses = WalkingHorsesPart("horses")
        // The horse count printed later is the sum of horseCount over both areas.
        horses.areas = arrayListOf(HorseArea(-200f, 200f, 320f), HorseArea(-150f, 250f, 360f))
        village.getView().parts.add(horses)
        // Preload starts before the view joins the stage and before play is switched on.
        village.createPreloadTask().start()
        renderer.requireStage().addChild(village.getView())
        village.setPlay(true)
        idle(2000)
        village.specialEvent("q")
        idle(500)
        println("SpriteTreeSeasonBook.setNativeLandscape: requests=${server.requests}")
        println("WalkingHorsesPart: ${horses.areas.sumOf { it.horseCount }} horse(s)")

        // Egg hunt is switched on in the context before the egg actor is created and placed.
        village.getContext().setEggHuntActive(true)
        val view = village.getView()
        val egg = Egg(0xff0000, 0x0000ff, true)
        val actor = EasterEggActor(egg, view)
        view.parts.container.addChild(actor)
        // Places the actor at (100, 150) in the coordinates of the parts container.
        actor.setPositionIn(view.parts.container, 100f, 150f)
        idle(100)
        println("EasterEggActor: visible=${actor.isVisible()}")
        // The actor's origin in global coordinates is where the down and up events go. They pass
        // through the weather stage's own event handling, not through Android touch events.
        val p = actor.localToGlobal(Point(), Point())
        for (action in listOf(PointerEvent.DOWN, PointerEvent.UP)) (renderer.requireStage() as WeatherStage).handleRsEvent(PointerEvent(action, p.x, p.y), 0)
        println("EasterEggActor: tapped, found=${egg.isFound}, visible=${actor.isVisible()}")

        val container = DisplayObjectContainer()
        renderer.requireStage().addChild(container)
        // The body holds two armatures: "walk" is on Front and "run" is on Profile. The animator
        // plays "run" in a loop, and loops counts each completed loop over one second.
        val body = CreatureBody(listOf(Armature("Front", mapOf("walk" to 0.5f)), Armature("Profile", mapOf("run" to 0.25f))))
        container.addChild(body)
        val animator = ArmatureAnimator(container, body)
        animator.selectProfile("side")
        var loops = 0
        animator.getOnLoopComplete().add { loops++ }
        animator.playAnimation(0, "run", true, false, 0f, 1f)
        animator.setPlay(true)
        idle(1000)
        println("ArmatureAnimator: $loops loops of \"run\" in 1 s")
        // Stopped last, after every request has been made.
        server.stop()
    }
}
