/*
 * Shows one of a non-empty list of sub-textures as an image; gotoFrame pauses playback, stores the
 * index and shows the sub-texture at that index modulo the frame count.
 */
package rs.lib.mp.pixi

class FrameAnimation(val subTextures: Array<SubTexture>) : PixiImage(subTextures[0]) {

	var frameIndex = 0
		private set

	private val frameStep = 1
	private var playing = false
	private val loop = true

	init {
		this.isUpdateEnabled = true
	}

	override fun doUpdateTransform() {
		if (!playing) return
		frameIndex += frameStep
		if (!loop && frameIndex >= subTextures.size) {
			if (frameIndex > subTextures.size - 1) {
				gotoFrame(subTextures.size - 1)
			}
			return
		}
		updateTextureRegion(subTextures[frameIndex % subTextures.size])
	}

	fun gotoFrame(frame: Int) {
		playing = false
		frameIndex = frame
		// With 3 frames, gotoFrame(5) shows frame 2.
		updateTextureRegion(subTextures[frameIndex % subTextures.size])
	}

	val frameCount: Int
		get() = subTextures.size


	fun stop() {
		playing = false
	}
}
