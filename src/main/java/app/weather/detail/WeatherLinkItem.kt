/*
 * Shows a button titled with the weather station or provider that opens the weather's link when
 * clicked. initialize sets the icon color and registers the click listener, which release removes;
 * update enables the button only when a link URL exists, sets the title and antenna icon, then
 * validates the button.
 */
package app.weather.detail

import browser.UrlLauncher
import controls.WeatherLinkButton
import app.landscape.WeatherStage
import i18n.LocalizedStrings
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiImage
import yo.lib.mp.model.weather.WeatherManager

class WeatherLinkItem : DetailElement() {
    private val button by lazy {
        val stage = inspector.requireStage() as WeatherStage
        val scale = stage.inputManager.scale
        WeatherLinkButton().apply {
            name = "yo-transparent-button"
            init()
            setInteractive(true)
            this.colorMode = 0

            this.alphaProperty = "alpha"
            this.colorProperty = "color"
            // Padding and size scale with the input scale; at scale 2 the padding is 2 and the
            // size 100.
            val padding = 1 * scale
            paddingLeft = padding
            paddingRight = padding
            paddingTop = padding
            paddingBottom = padding
            setX(0f)
            setY(0f)
            this.size = 50 * scale
        }
    }
    private var antennaSprite: PixiImage? = null
    /**
     * Caches the antenna texture so later updates reuse it.
     */
    private fun getAntennaSprite(): PixiImage {
        antennaSprite?.let { return it }
        val stage = inspector.requireStage() as WeatherStage
        val image = stage.textures.get("antenna").apply {
            setSourceMode(2)
        }
        antennaSprite = image
        return image
    }

    private val linkListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Clicks do nothing while the inspector isn't interactive or the weather has no link
            // URL; the URL is read at click time and opened on the main thread.
            if (inspector.isInteractive()) {
                val url = inspector.model.weather.link?.url
                if (url != null) {
                    Platform.getMainThreadController().post {
                        UrlLauncher.openUrl(url)
                    }
                }
            }
        }
    }

    override fun initialize() {
        button.setIconColor(inspector.getButtonColor())
        button.events.add(linkListener)
    }

    override fun update() {
        val model = inspector.model
        val weather = model.weather
        // Throws if the location has no resolved city info.
        val info = model.location.resolveCityInfo()!!
        val stationInfo = info.stationInfo
        val providerId = weather.providerId
        val isLinkEnabled = weather.link?.url != null
        button.isEnabled = isLinkEnabled
        // The station name wins only when station info exists and the weather isn't substituted;
        // otherwise the provider's short name, else the localized "Unknown".
        var title = if (stationInfo != null && !weather.isSubstituted()) {
            stationInfo.name
        } else if (providerId != null) {
            WeatherManager.getShortProviderName(providerId)
        } else null
        title = title ?: LocalizedStrings.get("Unknown")

        button.label.setText(title)
        val antenna = getAntennaSprite()
        button.setIcon(antenna)
        button.validate()
    }

    override fun release() {
        button.events.remove(linkListener)
    }

    override val view: DisplayObject
        get() = button

}
