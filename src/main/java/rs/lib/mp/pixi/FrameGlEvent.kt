package rs.lib.mp.pixi

/**
 * One rendered frame; timeMs is the renderer's clock (uptime) at the frame.
 */
class FrameGlEvent(val timeMs: Long)
