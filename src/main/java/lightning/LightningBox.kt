/*
 * Draws lightning bolts in the sky as sprites from a lazily loaded texture atlas. While the part's
 * content is visible it listens to the context's thunder events. The first bolt start begins
 * loading the atlas, and each later flash start adds a sprite keyed by the bolt's uin and placed
 * horizontally by the bolt's x. Each bolt finish removes that sprite again. doLayout scales every
 * tracked sprite to the sky's height, and flashes that arrive while the atlas loads, or after the
 * load failed, draw nothing.
 */
package lightning

import java.util.HashMap
import core.AppLog
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiImage
import rs.lib.mp.pixi.PixiRenderTarget
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import device.Screen
import sky.Sky
import sky.SkyPart
import util.StringUtil
import yo.lib.mp.gl.landscape.context.thunder.ThunderboltEvent

class LightningBox(sky: Sky) : SkyPart(sky) {
    private lateinit var atlas: PixiRenderTarget
    private var texture: TextureAtlasLoadTask? = null
    /**
     * Maps a bolt uin to its sprite; an entry lives from flash start until bolt finish.
     */
    private val boltToLightening = HashMap<String, BoltSprite>()
    /**
     * Selects the atlas frame for the next bolt; see flash start for the sequence.
     */
    private var boltIndex = 1

    override fun doContentVisible(visible: Boolean) {
        val s = getSky().context.thunder
        if (visible) {
            s.onBoltStart.add(boltStartListener)
            s.onBoltFlashStart.add(flashStartListener)
            s.onBoltFinish.add(boltFinishListener)
            s.onBoltFlashFinish.add(flashFinishListener)

            // On becoming visible, any bolt sprites still attached are detached, though their map
            // entries remain until their bolt finishes.
            for (key in boltToLightening.keys) {
                val body = checkNotNull(boltToLightening.get(key))
                if (body.parent != null) {
                    removeChild(body)
                }
            }
        } else {
            // Hidden content stops listening, so bolt finishes are not received while hidden.
            s.onBoltStart.remove(boltStartListener)
            s.onBoltFlashStart.remove(flashStartListener)
            s.onBoltFinish.remove(boltFinishListener)
            s.onBoltFlashFinish.remove(flashFinishListener)
        }
    }

    override fun doLayout() {
        for (key in boltToLightening.keys) {
            val sprite = checkNotNull(boltToLightening.get(key))
            // Scales each body to span 105% of the box height, and screens with a ratio below 0.4
            // lower the scale by half the ratio; for example, height 500 with body 250 gives 525 /
            // 250 = 2.1, and ratio 0.3 lowers it to 1.95.
            var factor = getHeight() + getHeight() * .05f
            var scale = factor / sprite.getBody().getHeight()
            if (Screen.getRatio() < 0.4f) {
                scale = scale - Screen.getRatio() / 2f
            }
            sprite.scaleX = scale
            sprite.scaleY = scale
            // Shifts the sprite up by a tenth of its unscaled body height.
            sprite.setY(-sprite.getBody().getHeight() * .1f)
        }
    }

    private val boltStartListener = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent) {
            // The first bolt only starts the atlas load and gets no sprite; later flashes draw
            // once the load has finished without error.
            if (texture == null) {
                loadTexture()
                return
            }
        }
    }

    private val flashFinishListener = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent) {
            if (texture == null) {
                return
            }
        }
    }

    private val flashStartListener = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent) {
            if (texture == null) return
            val bolt = event.getBolt()
            val current = checkNotNull(texture)
            // While the load is still running the atlas is unset, so this flash is skipped.
            if (current.isRunning()) {
                return
            }
            if (current.getError() != null) {
                // fail silently
                return
            }
            // boltIndex starts at 1, so frames 2, 3, 4, 5, 6 and 7 are used in turn; boltIndex
            // then wraps from 7 to 1, and frame 2 comes next.
            val sprite = createLightening(boltIndex + 1)
            boltIndex++
            if (boltIndex == 7) {
                boltIndex = 1
            }
            // An already mapped uin is logged and then overwritten by the new sprite.
            if (boltToLightening.get(bolt.getUin()) != null) {
                AppLog.info("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            }
            boltToLightening.put(bolt.getUin(), sprite)
            addChild(sprite)
            val w2 = sprite.getBody().getWidth()
            // Maps bolt.x so that -1 is the left edge and 1 the right edge, then centers the body;
            // for example, x = 0 in a 400-wide box with a 60-wide body gives 200 - 30 = 170.
            sprite.setX(getWidth() * (bolt.x + 1) / 2 - w2 / 2)
            invalidate()
        }
    }
    private val boltFinishListener = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent) {
            if (texture == null) return
            val bolt = event.getBolt()
            val sprite = boltToLightening.get(bolt.getUin())
            // Bolts with no mapped sprite, such as those whose flash was skipped during loading,
            // are ignored.
            if (sprite == null) {
                return
            }
            if (sprite.parent != null) {
                removeChild(sprite)
            } else {
                AppLog.info("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.getUin())
            }
            boltToLightening.remove(bolt.getUin())
        }
    }

    fun createLightening(index: Int): BoltSprite {
        // Frame names are "lightening_" plus the index, and atlas must already be assigned, which
        // flash start ensures by checking the load task first.
        val body = PixiImage(atlas.getTexture("lightening_" + StringUtil.intToString(index)))
        return BoltSprite(body)
    }

    fun loadTexture(): TextureAtlasLoadTask {
        // Repeat calls return the same task without reloading; the first call needs the part to be
        // on a stage to get its renderer.
        if (texture != null) {
            return texture!!
        }
        val renderer = checkNotNull(stage).renderer
        texture = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        texture?.onFinishCallback = textureLoadListener
        texture?.start()

        return texture!!
    }

    private val textureLoadListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = checkNotNull(texture)
            if (task.getError() == null) {
                // On success, createLightening can use the atlas; on failure the atlas stays
                // unassigned and only a log line is written.
                atlas = task.getAtlas()
            } else {
                AppLog.info("LighteningBox texture load error...\n" + task.getError())
            }
        }
    }

    fun hasAtlas(): Boolean {
        // True only after a successful load has assigned atlas.
        return ::atlas.isInitialized
    }

    companion object
}
