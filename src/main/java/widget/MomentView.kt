/*
 * Shows a moment's time of day as text and keeps it current while the view is on the stage. The
 * text field is made on the first stage add, in the stage theme's default font, and then reused.
 * The change listener is added on each stage add and removed on each removal.
 */
package widget

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import text.TextField
import text.TextFieldFactory
import time.DateFormatter
import time.TimeSettings
import yo.lib.mp.model.moment.Moment

/**
 * The moment's time of day, shown again when the moment changes while the view is on the stage.
 */
class MomentView(private val moment: Moment) : DisplayObjectContainer() {
    private var text: TextField? = null
    private val momentListener = EventListener<Event> { update() }

    init {
        name = "moment"
    }

    override fun doStageAdded() {
        if (text == null) {
            val field = TextFieldFactory.create(requireStage().getTheme().getFonts().getDefaultFont())
            text = field
            addChild(field)
        }
        moment.onChange.add(momentListener)
        update()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(momentListener)
    }

    private fun update() {
        // The device's time settings are read on each update; with seconds off and am/pm on,
        // 12-hour mode reads like "2:05 pm".
        text?.setText(DateFormatter.formatTime(TimeSettings.current(), moment.updateTime(), false, true))
    }

    /**
     * The size is 0 until the first stage add creates the field.
     */
    override fun getWidth(): Float = text?.getWidth() ?: 0f

    override fun getHeight(): Float = text?.getHeight() ?: 0f
}
