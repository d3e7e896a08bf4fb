package json

import org.json.JSONObject

object JsonUtil {
    /**
     * The value under [key] as text, or null when the key is missing or null.
     */
    fun getString(json: JSONObject, key: String): String? {
        // isNull is true both for a missing key and for a JSON null.
        if (json.isNull(key)) {
            return null
        }
        // Any kind of value becomes text: the number 3 gives "3", true gives "true".
        return json.get(key).toString()
    }
}
