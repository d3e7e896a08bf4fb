/*
 * Loads the dog, door and old man skeleton models in parallel, then turns each loaded model into a
 * positioned landscape actor. Each load listener adds its model, tagged with a name, to items only
 * when its task succeeded. doAfterAttach then matches on those names, builds the actors and
 * empties items. The dog and old man actors start with scripts, and the house, fish and dog
 * buttons restart scripts on tap. Tapping the old man advances counter to cycle his skeleton's
 * skin.
 */
package app.creature

import resource.ResourceHub
import text.TextFieldFactory
import text.TextFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorHelper
import rs.lib.mp.pixi.CircleGraphics
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import spine.AssetLoadTask
import spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

public class VillageController(path: String) : LandscapePart(path) {
    /**
     * Number of taps on the old man, used to cycle through his outfits.
     */
    private var counter: Int = 0

    /**
     * Uses the value before the increment, so taps one to five give holiday, naked_flowers,
     * naked_gray, naked_strip and normal, and the sixth starts over at holiday. Since
     * doAfterAttach already sets holiday, the first tap shows no change.
     */
    private val outfitCycler = object : EventListener<PointerEvent?> {
        override fun onEvent(value: PointerEvent?) {
            when (counter++ % 5) {
                0 -> oldman.getSkeleton().setSkin("holiday")
                1 -> oldman.getSkeleton().setSkin("naked_flowers")
                2 -> oldman.getSkeleton().setSkin("naked_gray")
                3 -> oldman.getSkeleton().setSkin("naked_strip")
                4 -> oldman.getSkeleton().setSkin("normal")
            }
        }
    }

    /**
     * Filled by the three load listeners with their named models, read once in doAfterAttach and
     * then cleared.
     */
    private val items = ArrayList<SpineObject>()

    /**
     * Skeleton of the old man, assigned in doAfterAttach before his actor gets the tap listener
     * that changes its skin.
     */
    public lateinit var oldman: SpineObject

    public lateinit var oldmanActor: LandscapeActor

    public lateinit var dogActor: LandscapeActor

    public lateinit var ball: LandscapeActor


    /**
     * Builds a yellow circle of radius 20 with pivotY set to that radius, which the empty label
     * copies so both share one vertical anchor, and places it at world x 0, y 0, z 210.
     */
    private fun createBall() {
        val overlayColor = CircleGraphics().apply {
            setColor(0xffff00)
            setRadius(20f)
            pivotY = getRadius()
        }
        ball = LandscapeActor(getView(), overlayColor)
        ball.name = "ball"
        ball.setZOrderUpdateEnabled(true)
        val textFormat = TextFormat(ResourceHub.getFont(), 0xf)
        val label = TextFieldFactory.create(textFormat)
        label.setText("")
        label.setX(10f)
        label.pivotY = overlayColor.pivotY
        ball.addChild(label)
        container.addChild(ball)
        ball.setWorldZ(210f)
        ball.setWorldX(0f)
        ball.setWorldY(0f)
    }

    /**
     * Looks up the house, fish and dog buttons inside the child named buttons; the cast throws if
     * that child is not a DisplayObjectContainer. Each tap starts a fresh script on its actor, and
     * the isInitialized checks make a tap do nothing when that actor's model never loaded.
     */
    private fun addButtonListeners() {
        val buttonsContainer = container.getChildByName("buttons") as DisplayObjectContainer
        val houseButton = buttonsContainer.getChildByName("house")
        houseButton.setInteractive(true)
        houseButton.onMotion.add( fun(e: PointerEvent?) {
            // A null event makes this cast throw.
            if ((e as PointerEvent).isTap() && ::oldmanActor.isInitialized) {
                oldmanActor.runScript(VillageManActor(oldmanActor, getView(), container))
            }
        })

        val fishButton = buttonsContainer.getChildByName("fish")
        fishButton.setInteractive(true)
        fishButton.onMotion.add( fun(e: PointerEvent?) {
            if ((e as PointerEvent).isTap() && ::oldmanActor.isInitialized) {
                oldmanActor.runScript(FishermanActor(oldmanActor, getView(), container))
            }
        })

        val dogButton = buttonsContainer.getChildByName("dog")
        dogButton.setInteractive(true)
        dogButton.onMotion.add( fun(e: PointerEvent?) {
            if ((e as PointerEvent).isTap() && ::dogActor.isInitialized) {
                dogActor.runScript(EntranceCreature(dogActor, getView(), container))
            }
        })
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        ActorHelper.init(container)
        // The debug ball is created only for SeasonalLandscape with debug on; the cast throws for
        // any other landscape.
        if ((landscape as SeasonalLandscape).debugEnabled) {
            createBall()
        }

        addButtonListeners()

        // Items only holds models whose load succeeded, so any missing model is skipped here and
        // its lateinit actor stays unset; a tap on its button then does nothing.
        items.forEach {
            when (it.name) {
                "door" -> {
                    val animation = it
                    animation.startAnimation(0, "idle", true, false)
                    val actor = LandscapeActor(getView(), animation)
                    actor.name = it.name
                    actor.setZOrderUpdateEnabled(true)
                    actor.setScale(0.85f)
                    actor.setWorldX(-2f)
                    actor.setWorldY(-5f)
                    actor.setWorldZ(456f)
                    actor.update()
                    container.addChild(actor)
                }
                "dog" -> {
                    val animation = it
                    animation.startAnimation(0, "walk/default", true, false)
                    // Assigning dogActor here is what lets the dog button's isInitialized check
                    // pass.
                    dogActor = LandscapeActor(getView(), animation)
                    dogActor.name = it.name
                    dogActor.setZOrderUpdateEnabled(true)
                    dogActor.setScale(0.06f)
                    dogActor.setWorldX(-54f)
                    dogActor.setWorldY(0f)
                    dogActor.setWorldZ(326f)
                    dogActor.update()
                    // The dog enters through an EntranceCreature script at once, and the dog
                    // button reruns the same script.
                    dogActor.runScript(EntranceCreature(dogActor, getView(), container))
                    container.addChild(dogActor)
                }
                "oldman" -> {
                    it.setTintEnabled(true)
                    it.setMixDuration(0.1f)
                    it.getSkeleton().setSkin("holiday")
                    it.setSlotColor("hat", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))
                    it.setSlotColor("hat_1", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))
                    it.setSlotColor("wite", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))


                    // Kept so outfitCycler can reach the skeleton; it is set before the actor
                    // receives its tap listener.
                    oldman = it

                    val animation = it
                    animation.startAnimation(0, "walk/walk", true, false)
                    oldmanActor = LandscapeActor(getView(), animation)
                    oldmanActor.name = it.name
                    oldmanActor.setZOrderUpdateEnabled(true)
                    oldmanActor.setScale(0.5f)
                    oldmanActor.setWorldX(0f)
                    oldmanActor.setWorldZ(400f)
                    oldmanActor.update()
                    oldmanActor.onTap.add(outfitCycler)
                    oldmanActor.setInteractive(true)

                    // He starts as a fisherman; the fish button restarts this same script and the
                    // house button swaps in VillageManActor.
                    oldmanActor.runScript(FishermanActor(oldmanActor, getView(), container))

                    container.addChild(oldmanActor)
                }
            }
        }

        // Drops the consumed models, so a repeated doAfterAttach would not build the same actors
        // again.
        items.clear()

    }

    /**
     * Starts all three loads inside one CompositeTask before returning it. The door and old man
     * tasks share the old_man asset base, and the old man task loads two skeleton files. Each
     * listener is added with addOnce, so it handles a single finish.
     */
    override fun doCreatePreloadTask(): Task {
        val task = CompositeTask()

        val dog = AssetLoadTask(renderer, "landscape/village2/dog/dog", arrayOf<String>("landscape/village2/dog/dog.skel"))
        dog.onFinishSignal.addOnce(DogLoadListener(dog, this))
        task.add(dog)

        val door = AssetLoadTask(renderer, "landscape/village2/old_man", arrayOf<String>("landscape/village2/door.skel"))
        door.onFinishSignal.addOnce(DoorLoadListener(door, this))
        task.add(door)

        val oldman = AssetLoadTask(renderer, "landscape/village2/old_man", arrayOf<String>("landscape/village2/man.skel", "landscape/village2/fisherman.skel"))
        oldman.onFinishSignal.addOnce(OldmanLoadListener(oldman, this))
        task.add(oldman)

        task.start()
        return task
    }

    override fun doDetach() {
        // Disposes the container only if it is still undisposed, then lets the base class detach.
        if (!container.isDisposed()) container.dispose()
        super.doDetach()
    }

    /**
     * Adds the loaded model, named dog, to the controller's items only if the task was neither
     * cancelled nor failed. A success with no model makes checkNotNull throw
     * IllegalStateException. The name is the key doAfterAttach matches on.
     */
    class DogLoadListener(private val task: AssetLoadTask, private val controller: VillageController) : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            if (task.isCancelled() || !task.isSuccess()) {
                return
            }
            val character = checkNotNull(task.getModel())
            character.name = "dog"
            controller.items.add(character)
        }
    }

    /**
     * Works like DogLoadListener but names the model door, which doAfterAttach places as a static
     * idle actor.
     */
    class DoorLoadListener(private val task: AssetLoadTask, private val controller: VillageController) : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            if (task.isCancelled() || !task.isSuccess()) {
                return
            }
            val character = checkNotNull(task.getModel())
            character.name = "door"
            controller.items.add(character)
        }
    }

    /**
     * Works the same way but names the model oldman, which doAfterAttach makes the tappable actor
     * with the changeable skin.
     */
    class OldmanLoadListener(private val task: AssetLoadTask, private val controller: VillageController) : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            if (task.isCancelled() || !task.isSuccess()) {
                return
            }
            val character = checkNotNull(task.getModel())
            character.name = "oldman"
            controller.items.add(character)
        }

    }
}
