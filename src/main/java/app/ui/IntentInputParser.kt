/*
 * Fills the ActivityInput fields (location id, landscape URI, date, time, live flag,
 * default-launch flag) from an Android Intent. The location id is taken first from the
 * "locationId" extra. If that extra is absent, it comes from VIEW data parsed as JSON
 * ("geoname_id"). Failing that, it comes from the location_id query of an http URL matching the
 * weather pattern. VIEW data that is not JSON, not an http(s) URL and not a file path is examined
 * as a file or content URI that may name a landscape. Notification categories log analytics and
 * rewrite the home location to "#home", and the default-launch flag is computed last.
 */
package app.ui

import analytics.Analytics
import android.content.Intent
import android.net.Uri
import core.AppLog
import input.ActivityInput
import json.JsonUtil
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.file.FileUtils
import storage.UriResolver
import time.TimeUtil
import yo.activity.YoActivityInputException
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import java.util.regex.Pattern

class IntentInputParser : ActivityInput() {
    /**
     * YoActivityInputException is thrown only for a content URI the resolver cannot describe; ids
     * without the expected prefix raise IllegalStateException instead.
     */
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        var data = intent.dataString
        locationId = intent.getStringExtra("locationId")
        val extraLocationId = locationId
        // An id from the extra must start with "#" or "gn:", so "#home" and "gn:123" pass while
        // "123" throws.
        if (extraLocationId != null && !(extraLocationId.startsWith("#") || extraLocationId.startsWith("gn:"))) {
            throw IllegalStateException("gn missing, id=" + extraLocationId)
        } else {
            var json: JSONObject? = null
            if (action == "android.intent.action.VIEW" && data != null && data != "error") {
                if (locationId == null) {
                    try {
                        // Non-JSON data makes the constructor throw JSONException, which leaves
                        // json null so the URI branch below is tried.
                        json = JSONObject(data)
                        locationId = JsonUtil.getString(json, "geoname_id")
                        locationId?.also {
                            if (!it.startsWith("gn:")) {
                                // Ids not already prefixed with "gn:" are normalized, and the
                                // result may be null.
                                locationId = LocationId.normalizeIdOrNull(it)
                            }
                        }
                    } catch (e: JSONException) {
                        json = null
                    }
                    if (locationId == null && data.indexOf("http://") != -1) {
                        val uri = Uri.parse(data)
                        val matcher = WEATHER_PATTERN.matcher(data)
                        if (matcher.matches()) {
                            val queryLocationId = uri.getQueryParameter("location_id")
                            locationId = queryLocationId
                            if (queryLocationId != null && !queryLocationId.startsWith("gn:")) {
                                throw IllegalStateException("gn missing, id=" + queryLocationId)
                            }
                        }
                    }
                }
                // json is also null when the extra supplied the location id, because parsing was
                // then skipped.
                if (json == null) {
                    // http(s) URLs and file paths are cleared here, so they never become landscape
                    // URIs.
                    if (data.indexOf("http://") == 0 || data.indexOf("https://") == 0) {
                        data = null
                    } else if (FileUtils.isFilePath(data)) {
                        data = null
                    }
                    if (data != null) {
                        AppLog.log("YoActivityInput: parse: view $data")
                        // dataString is non-null at this point, so getData is expected to be
                        // non-null too; checkNotNull throws IllegalStateException otherwise.
                        val uri = checkNotNull(intent.data)
                        val scheme = uri.scheme
                        if (scheme != null && scheme.startsWith("file")) {
                            setLandscapeUri(uri.toString())
                        }
                        if (scheme != null && scheme.startsWith("content")) {
                            val uriInfo = UriResolver.resolve(uri.toString())
                            val segment = uri.lastPathSegment
                            // A content URI whose last segment ends in ".yla" is accepted before
                            // the resolver result is checked.
                            if (segment != null && segment.endsWith(".yla")) {
                                setLandscapeUri(uri.toString())
                            } else {
                                if (uriInfo == null) {
                                    // The landscape URI is cleared before throwing, so no earlier
                                    // value survives the failure.
                                    setLandscapeUri(null)
                                    throw YoActivityInputException("Can not open uri")
                                }
                                // A resolved URI that is neither a file nor a directory leaves the
                                // landscape URI unchanged.
                                if (uriInfo.isFile() || uriInfo.isDirectory()) {
                                    setLandscapeUri(uri.toString())
                                }
                            }
                        }
                    }
                }
            }
            // Both categories may be present, in which case both events are logged.
            if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
                if (intent.hasCategory("rain_notification")) {
                    Analytics.logEvent("morning_rain_notification_app_opened", null)
                }
                if (intent.hasCategory("temperature_leap_notification")) {
                    Analytics.logEvent("temperature_leap_notification_app_opened", null)
                }
                if (locationId != null) {
                    val homeId = YoModel.locationManager.resolveHomeId()
                    // Mapping the home id to "#home" makes a notification launch for the home
                    // location count as home in the default-launch check.
                    if (locationId == homeId) {
                        locationId = "#home"
                    }
                }
            }
            // Missing date or time extras are passed to TimeUtil as null, and the results are
            // later tested with isUndefined.
            date = TimeUtil.parseDate(intent.getStringExtra("date"))
            time = TimeUtil.parseTime(intent.getStringExtra("time"))
            this.isLive = intent.getBooleanExtra("live", false)
            // Only a main launch without location, date, time, landscape or origin counts as default
            isDefaultLaunch = action == null || "android.intent.action.MAIN" == action
            if (isDefaultLaunch) {
                val currentLocationId = locationId
                isDefaultLaunch = (currentLocationId == null || "#home" == currentLocationId)
                        && TimeUtil.isUndefined(time)
                        && TimeUtil.isUndefined(date)
                        && getLandscapeUri() == null
                        && intent.getStringExtra("origin") == null
            }
        }
    }

    companion object {
        private val WEATHER_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
