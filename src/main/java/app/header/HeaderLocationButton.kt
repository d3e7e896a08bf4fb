/*
 * A header button that shows the current location's title, with an optional summary line, and
 * opens location search when released. Location, location-manager and theme events call
 * refreshText or updateColors. refreshText picks the title and summary through setTitle and
 * setSummaryText, which only store values and invalidate. doLayout then measures the text,
 * truncates it if needed and places it next to the geo-location and search icons. The text fields
 * are created in doStageAdded, so layout and text colouring need the button to have been on a
 * stage.
 */
package app.header

import controls.BaseButton
import core.AppLog
import core.Platform
import device.DeviceProfile
import i18n.LocalizedStrings
import app.landscape.WeatherStage
import main.MainController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiImage
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.thread.ThreadController
import analytics.Analytics
import errors.ErrorReporter
import text.TextField
import text.TextFieldFactory
import ui.AlphaSkin
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo

class HeaderLocationButton(
    private val header: Header
) : BaseButton(null) {
    /**
     * Taken from the header once. updateRegionVisibility uses it to apply the new region flag
     * after reading remote config.
     */
    private val threadController: ThreadController = header.getThreadController()
    private val onStyleChange = EventListener<Event> { updateColors() }

    private lateinit var titleTxt: TextField
    private lateinit var summaryTxt: TextField
    private var summaryText: String? = null
    /**
     * Takes priority over titleText in doLayout while non-null. setTitle with a non-null value
     * clears it, and setting it clears summaryText.
     */
    private var overrideText: String? = null
    /**
     * True between enterInitialSearch and exitInitialSearch. While it is set, the skin stays
     * highlighted.
     */
    private var initialSearch = false
    private var showRegion = false
    private var titleText: String? = null
    private val geoLocationIcon: PixiImage
    private var searchIcon: PixiImage? = null

    private var typeName = "HeaderLocationButton"

    /**
     * Stays NaN until the first doLayout on a non-zero width. wrapTextToField reports and skips
     * while it is NaN.
     */
    private var maxTextWidth = Float.NaN

    /**
     * Guards the one-time creation of titleTxt and summaryTxt. Re-adding the button to a stage
     * must not add duplicate fields.
     */
    private var needsInit = true

    override fun getTypeName(): String = typeName

    private val locationManagerListener = EventListener<Event> {
        updateRegionVisibility()
    }

    private val onLocationChange = EventListener<Event> {
        refreshText()
    }

    init {
        val themeManager = getController().getThemeManager()
        val theme = themeManager.getTheme()
        val uiScale = theme.getUiScale()
        val atlas = WeatherStage.getInstance().getUiAtlas()

        name = "location-button"
        setInteractive(true)

        this.isPressable = true

        // The inset scales with the UI. For example, uiScale 1.5 gives 54 on phones, 78 on tablets
        // and 0 on TV.
        contentInset = if (!DeviceProfile.isTv()) {
            var buttonPad = (uiScale * 36).toInt()
            if (DeviceProfile.isTablet()) buttonPad = (uiScale * 52).toInt()
            buttonPad
        } else {
            0
        }

        val geoLocationIcon = PixiImage(atlas.findTexture("geo-location-arrow"))
        addChild(geoLocationIcon)
        this.geoLocationIcon = geoLocationIcon

        // A placeholder shown until refreshText supplies a real title; that setTitle call clears
        // the override.
        setOverrideText("?")

        // The search icon exists only in TV layout mode, so every later use goes through a
        // null-safe call.
        if (getController().getLayoutMode() == MainController.LAYOUT_TV) {
            val searchIcon = PixiImage(atlas.getTexture("search"))
            addChild(searchIcon)
            this.searchIcon = searchIcon
        }

        theme.getOnChange().add(onStyleChange)
        // The location-manager subscription is posted to the main thread, and doDispose removes it
        // the same way.
        Platform.getMainThreadController().post {
            YoModel.locationManager.onChange.add(locationManagerListener)
        }
        getController().getLocationModel().getLocation().onChange.add(onLocationChange)

        // Posted so it runs after construction. The disposal check covers a button disposed before
        // the post runs.
        Platform.getMainThreadController().post {
            if (isDisposed()) return@post
            updateRegionVisibility()
        }
    }

    /**
     * Leaves the highlight state first, then opens search on a later main-thread turn if the
     * button has not been disposed by then.
     */
    private fun startSearch() {
        if (initialSearch) {
            exitInitialSearch()
        }
        Platform.getMainThreadController().post {
            if (isDisposed()) return@post
            getController().getCommands().getOpenLocationSearch().invoke()
        }
    }

    fun enterInitialSearch() {
        Analytics.logEvent("enter_initial_search", null)
        initialSearch = true
        (getSkin() as AlphaSkin).enterHighlight()
        refreshText()
    }

    /**
     * The analytics event is logged even when the button is not in the initial-search state; only
     * the highlight and text refresh are skipped.
     */
    private fun exitInitialSearch() {
        Analytics.logEvent("exit_initial_search", null)
        if (initialSearch == false) {
            AppLog.log("Not in highlight state")
            return
        }
        initialSearch = false
        (getSkin() as AlphaSkin).exitHighlight()
        refreshText()
    }

    /**
     * Reads the remote-config flag on the calling thread, then stores it and refreshes the text on
     * the header's thread controller.
     */
    private fun updateRegionVisibility() {
        if (isDisposed()) return
        val value = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            if (isDisposed()) return@post
            showRegion = value
            refreshText()
        }
    }

    /**
     * A repeated value does nothing. Any change only invalidates, and the text fields are updated
     * in the next doLayout.
     */
    fun setTitle(value: String?) {
        if (titleText == value) return
        titleText = value
        if (value != null) {
            overrideText = null
        }
        invalidate()
    }

    fun setOverrideText(value: String?) {
        if (overrideText == value) return
        overrideText = value
        if (value != null) {
            summaryText = null
        }
        invalidate()
    }

    /**
     * Removes the same three listeners that init added, before the base disposal.
     */
    override fun doDispose() {
        getController().getThemeManager().getTheme().getOnChange().remove(onStyleChange)
        Platform.getMainThreadController().post {
            YoModel.locationManager.onChange.remove(locationManagerListener)
        }
        getController().getLocationModel().getLocation().onChange.remove(onLocationChange)
        super.doDispose()
    }

    /**
     * Down presses the button, and move re-checks the hit state. Up may start search.
     */
    override fun doMotion(e: PointerEvent) {
        if (!isInteractive()) return
        when {
            e.isDown() -> onPress()
            e.isMove() -> onMotionOut()
            e.isUp() -> onRelease(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        // Fonts come from the stage theme, so the fields cannot be built in init. The summary
        // stays hidden until doLayout finds a summary.
        if (needsInit) {
            needsInit = false
            val fonts = stage.getTheme().getFonts()
            titleTxt = TextFieldFactory.create(fonts.getTitleFont())
            if (DeviceProfile.isTv()) titleTxt.textAlign = 1
            addChild(titleTxt)
            summaryTxt = TextFieldFactory.create(fonts.getSubtitleFont())
            if (DeviceProfile.isTv()) summaryTxt.textAlign = 1
            addChild(summaryTxt)
            summaryTxt.setVisible(false)
        }

    }

    private fun onRelease(e: PointerEvent) {
        setPressed(false)
        if (!isHit) return
        // Releases reporting button 3 never start search.
        if (e.getButton() == 3) return
        startSearch()
    }

    private fun setSummaryText(value: String?) {
        if (summaryText == value) return
        summaryText = value
        invalidate()
    }

    override fun doLayout() {
        // A zero width skips layout, which leaves maxTextWidth unchanged.
        if (getWidth() == 0f) return
        val isRtl = LocalizedStrings.isRtl
        val uiScale = requireStage().getTheme().getUiScale()
        val gap = (8 * uiScale)
        // Worked example: width 400, inset 54, uiScale 1.5 (gap 12, smallGap 18), search icon 30
        // wide and geo icon 20 wide. That gives 400−54−66−32 = 248 for the text.
        var maxWidth = getWidth() - contentInset
        val smallGap = 12 * uiScale
        searchIcon?.let {
            maxWidth -= it.getWidth() + 2 * smallGap
        }
        if (geoLocationIcon.isVisible()) {
            maxWidth = maxWidth - geoLocationIcon.getWidth() - gap
        }
        maxTextWidth = maxWidth
        if (maxWidth < 10f) {
            ErrorReporter.report(
                IllegalStateException(
                    "HeaderLocationButton.maxWidth is small, maxWidth=${maxWidth}, getIconWidth()=${getWidth()}, gap=$gap, searchIcon=${
                        searchIcon?.getWidth() ?: "null"
                    }, geoLocationIcon=${geoLocationIcon.getWidth()}"
                )
            )
        }
        titleTxt.setMaxLines(2)

        // Override text wraps within the width up to two lines, and the summary is hidden.
        overrideText?.let {
            titleTxt.setMaxWidth(maxWidth)
            titleTxt.setText(it)
            summaryTxt.setVisible(false)
        } ?: run {
            val hasSummary = summaryText != null
            summaryTxt.setVisible(hasSummary)
            // With two lines, each line is cut to a single width-limited string with "..." instead
            // of wrapping.
            if (hasSummary) {
                wrapTextToField(titleTxt, titleText, maxTextWidth)
                wrapTextToField(summaryTxt, summaryText, maxTextWidth)
            } else {
                titleTxt.setMaxWidth(maxWidth)
                titleTxt.setText(titleText ?: "")
            }
        }

        var textWidth = titleTxt.getWidth()
        if (summaryTxt.isVisible()) {
            textWidth = kotlin.math.max(titleTxt.getWidth(), summaryTxt.getWidth())
        }

        // The total visual width of icon, gap, text and search icon is used only to centre the
        // content on TV.
        val buttonWidth = geoLocationIcon.let {
            if (it.isVisible()) it.getWidth() + gap + textWidth else textWidth
        }.let { width ->
            searchIcon?.let { it -> width + (it.getWidth() + 2 * smallGap) } ?: width
        }

        // In RTL the x position runs leftwards from the negated inset. Each element's width is
        // subtracted before it is placed.
        var iconX =  contentInset.toFloat()
        if (isRtl) {
            iconX *= -1f
        }
        // On TV the content is centred, and the TV x value replaces the RTL starting point.
        if (DeviceProfile.isTv()) iconX = getWidth() / 2 - buttonWidth / 2

        geoLocationIcon.let { geoLocationIcon ->
            if (geoLocationIcon.isVisible()) {
                if (isRtl) iconX -= geoLocationIcon.getWidth()
                geoLocationIcon.setX(iconX)
                if (isRtl) iconX -= gap
                else iconX += geoLocationIcon.getWidth() + gap
            }
        }

        if (isRtl) {
            iconX -= titleTxt.getWidth()
        }
        if (DeviceProfile.isTv()) {
            // On TV each text field is centred within the wider of the two text widths.
            titleTxt.setX(iconX + textWidth / 2 - titleTxt.getWidth() / 2)
        } else {
            titleTxt.setX(iconX)
        }

        if (summaryTxt.isVisible()) {
            // With a summary, the title sits near the top and the summary 4·uiScale below it.
            // Without one, the title is centred vertically.
            titleTxt.setY(gap)
            summaryTxt.setY(gap + titleTxt.getHeight() + 4 * uiScale)
            if (DeviceProfile.isTv()) {
                summaryTxt.setX(iconX + textWidth / 2 - summaryTxt.getWidth() / 2)
            } else {
                summaryTxt.setX(iconX)
            }
            titleTxt.let {
                if (geoLocationIcon.isVisible()) {
                    geoLocationIcon.setY(it.getY() + it.getHeight() / 2f - geoLocationIcon.getHeight() / 2f)
                }
            }
        } else {
            titleTxt.setY(getHeight() / 2 - titleTxt.getHeight() / 2)
        }

        // This final placement centres the icon on the title's first line by font size, so it
        // replaces the Y set a few lines above.
        val fontHeight = titleTxt.getTextStyle().getFontSize()
        geoLocationIcon.setY(
            titleTxt.getY() + fontHeight / 2 - geoLocationIcon.getHeight() / 2
        )

        searchIcon?.let {
            // On TV the search icon follows the centred block; otherwise it sits at the right
            // edge. RTL pins it near the left edge.
            var searchIconX = if (DeviceProfile.isTv()) getWidth() / 2 + buttonWidth / 2 else getWidth()
            searchIconX -= it.getWidth() + smallGap
            if (isRtl) searchIconX = -getWidth() + smallGap
            it.setX(searchIconX)
            it.setY(getHeight() / 2 - it.getHeight() / 2)
        }
    }

    // Shortens the text and appends "..." until it fits into maxWidth.
    private fun wrapTextToField(textField: TextField, inputText: String?, maxWidth: Float) {
        var s = inputText ?: ""
        // A NaN width means layout has not run; the text is left as it was.
        if (maxWidth.isNaN()) {
            ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        // The max width is cleared so getWidth reports the single-line width of the full string.
        textField.setMaxWidth(Float.NaN)
        textField.setText(s)
        if (textField.getWidth() > maxWidth) {
            // This gives up to 200 one-character cuts. n keeps 200 only when none of them fits,
            // which triggers the report; an emptied string returns without reporting.
            var n = 200
            var i = 0
            while (i < 200) {
                if (s.isEmpty()) return
                s = s.substring(0, s.length - 1)
                textField.setText("$s...")
                if (textField.getWidth() <= maxWidth) {
                    n = i
                    break
                }
                i++
            }
            if (n == 200) {
                ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
            }
        }
    }

    private fun onPress() {
        setPressed(true)
    }

    private fun onMotionOut() {
        setPressed(isHit)
    }

    /**
     * Reads the current location and derives the title and summary. Both go through the setters
     * and then trigger this button's and the header's layout.
     */
    private fun refreshText() {
        val location = getController().getLocationModel().getLocation()
        // A location without info ends with an exception here.
        val info = location.info ?: throw IllegalStateException("Required value was null.")
        var isSettlementShort = false

        // For geo-locations, the subtitle is dropped when the region is not shown. It is also
        // dropped when the server info is a district and isSettlement matches.
        if (location.isGeoLocation) {
            isSettlementShort = !showRegion
            val serverInfo = info.serverInfo
            if (serverInfo.isDistrict() && isSettlement(info)) {
                isSettlementShort = true
            }
        }

        var title = info.formatTitle()
        var subtitle = info.formatSubtitle()

        if (isSettlementShort) {
            subtitle = null
        }

        // A stub location shows a localized prompt with no summary. Any real location leaves
        // initial-search mode.
        val summary = if (location.isStubLocation) {
            title = LocalizedStrings.get("Tap to search for a location")
            null
        } else {
            if (initialSearch) exitInitialSearch()
            subtitle
        }

        geoLocationIcon.setVisible(location.isGeoLocation)
        setTitle(title)
        setSummaryText(summary)

        updateColors()

        invalidate()
        header.invalidate()
    }

    private fun isSettlement(info: LocationInfo): Boolean {
        // A missing feature code counts as no match. Otherwise it matches exactly "PPLX" or any
        // code starting with "ADM".
        val featureCode = info.serverInfo.featureCode ?: return false
        return featureCode == "PPLX" || featureCode.indexOf("ADM") == 0
    }

    private fun getController(): MainController {
        return header.getHost().getController()
    }

    private fun updateColors() {
        // Returns without change when the button is off stage, which can happen for events
        // received before doStageAdded.
        val stage = this.stage ?: return
        val style = stage.getTheme()
        updateTextColors()
        val color = style.getInt("color")
        val alpha = style.getFloat("alpha")
        geoLocationIcon.setColor(color)
        // The geo icon is dimmed further than the text. A theme alpha of 1 gives 0.7.
        geoLocationIcon.alpha = 0.7f * alpha
        searchIcon?.let {
            it.setColor(color)
            it.alpha = alpha
        }
    }

    private fun updateTextColors() {
        // requireStage and the lateinit fields mean this runs only through updateColors, after the
        // stage check.
        val style = requireStage().getTheme()
        val color = style.getInt("color")
        val alpha = style.getFloat("alpha")
        titleTxt.setMultColor(color)
        titleTxt.alpha = alpha
        summaryTxt.setMultColor(color)
        summaryTxt.alpha = alpha
    }

    companion object {
    }
}
