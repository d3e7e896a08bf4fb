/*
 * Reads typed values from kotlinx.serialization trees and writes values into mutable maps that
 * become JSON objects. The getters fall back to null or the given default when the element is no
 * object, the key is missing or the value is of the wrong kind.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Reads and writes JSON trees. A map from [getOrCreateChildMap] stays part of its parent, so values set in it
 * are written with the parent.
 */
object JsonUtils {
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    fun stringify(element: JsonElement?): String? = element?.toString()

    fun findChild(element: JsonElement?, key: String): JsonObject? = (element as? JsonObject)?.get(key) as? JsonObject

    fun getStringOrNull(element: JsonElement?, key: String): String? = primitive(element, key)?.contentOrNull

    /**
     * A missing key, an element that is no object, or a value that is not an Int all give
     * defaultValue.
     */
    fun getInt(element: JsonElement?, key: String, defaultValue: Int): Int = primitive(element, key)?.intOrNull ?: defaultValue

    fun getBoolean(element: JsonElement?, key: String, defaultValue: Boolean): Boolean =
        primitive(element, key)?.booleanOrNull ?: defaultValue

    /**
     * If the parent holds a value under key that is no object, that value is replaced by an empty
     * object.
     */
    fun getOrCreateChildMap(parent: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val child = LinkedHashMap<String, JsonElement>()
        (parent[key] as? JsonObject)?.let { child.putAll(it) }
        parent[key] = JsonObject(child)
        return child
    }

    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        // A null value removes the key instead of storing a JSON null.
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    private fun primitive(element: JsonElement?, key: String): JsonPrimitive? = (element as? JsonObject)?.get(key) as? JsonPrimitive
}
