/*
 * Steps a FrameAnimation on a timer within an inclusive 1-based start/end frame range, converting
 * to the clip's 0-based index on every gotoFrame. Construction stops the clip, sets the end to the
 * last frame and subscribes tick to the timer. setPlaying starts or stops that timer, and dispose
 * also disposes the clip.
 */
package rs.lib.mp.pixi

import core.AppLog
import rs.lib.mp.event.Event
import time.Timer

class MovieClipPlayer(val movieClip: FrameAnimation) {
	private var startFrame = 1
	private var endFrame = -1
	private var pauseAtEnd = false
	private var loopPlayback = false
	private var forward = true
	private val timer = Timer(33L)
	private var label: String? = null
	var listener: MovieClipPlayerListener? = null

	init {
		endFrame = movieClip.frameCount
		movieClip.stop()
		timer.onTick.add(::tick)
	}

	/**
	 * Listeners hear only about boundary frames: with range 1..3 going forward from frame 1, ticks
	 * show 2, then 3 (notify), then either 2 when looping or stop the timer at 3, notifying again.
	 */
	private fun tick(e: Event) {
		if (movieClip.parent == null) {
			AppLog.warning("MovieClipPlayer.tick(), mc is not added to parent, name=" + movieClip.name + ", uin=" + timer.uin)
		}
		var frameInc = 0
		var frame = movieClip.frameIndex + 1
		if (forward) {
			if (frame == endFrame) {
				frameInc = 1
				if (loopPlayback) {
					frame = startFrame + 1
				} else {
					timer.stop()
					if (pauseAtEnd) frame = startFrame
				}
			} else {
				frame++
				if (frame == endFrame) frameInc = 1
			}
		} else {
			if (frame == startFrame) {
				frameInc = 1
				if (loopPlayback) {
					frame = endFrame - 1
				} else {
					timer.stop()
					if (pauseAtEnd) frame = endFrame
				}
			} else {
				frame--
				if (frame == startFrame) frameInc = 1
			}
		}
		// Clamps frames beyond the range: if setEndFrame lowered the end to 3 while frame 5 was
		// shown, going forward computes 6 and this sets 3.
		if (frame > endFrame) {
			AppLog.warning("frame > myEndFrame, fixed")
			frame = endFrame
		}
		movieClip.gotoFrame(frame - 1)
		if (frameInc != 0) {
			notifyListener()
		}
	}

	fun dispose() {
		timer.onTick.remove(::tick)
		timer.stop()
		if (!movieClip.isDisposed()) {
			movieClip.dispose()
		}
	}

	fun getLabel(): String? {
		return label ?: movieClip.name
	}

	fun setEndFrame(frame: Int) {
		endFrame = if (frame == -1) movieClip.frameCount else frame
	}

	fun setStartFrame(frame: Int) {
		startFrame = if (frame == -1) 1 else frame
		movieClip.gotoFrame(startFrame - 1)
	}

	fun interface MovieClipPlayerListener {
		fun onFrameChanged(movieClipPlayer: MovieClipPlayer)
	}

	private fun notifyListener() {
		val listener = listener
		listener?.onFrameChanged(this)
	}

	fun gotoEndFrame() {
		movieClip.gotoFrame(endFrame - 1)
	}

	fun gotoStartFrame() {
		movieClip.gotoFrame(startFrame - 1)
	}

	fun isForward(): Boolean {
		return forward
	}

	fun setForward(value: Boolean) {
		forward = value
	}

	fun setFrameRate(fps: Int) {
		// 30 fps gives a 33 ms delay; 60 fps truncates 16.67 to 16.
		timer.setDelay((1000f / fps).toLong())
	}

	fun setLoopPlayback(value: Boolean) {
		this.loopPlayback = value
	}

	fun setPlaying(value: Boolean) {
		timer.setRunning(value)
	}
}
