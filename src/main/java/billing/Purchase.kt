/*
 * Holds one store purchase read from a nested subscription and purchase JSON object and writes it
 * back in the same shape. readJson keeps the raw purchase JSON string, which writeTo restores as
 * is and hashCode and toString use; only when that string is absent does writeTo rebuild the
 * purchase from four fields. equals compares the parsed fields instead.
 */
package billing

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class Purchase {
    private var signature: String? = null
    private var json: String? = null
    /**
     * equals and the fallback in writeTo read orderId and sku, so they throw
     * UninitializedPropertyAccessException unless readFields has run.
     */
    lateinit var orderId: String
    lateinit var sku: String
    private var packageName: String? = null
    private var purchaseState: Int = -1
    private var token: String? = null
    private var autoRenewing: Boolean = true
    private var purchaseId: String? = null

    private fun readFields(element: JsonElement) {
        // A missing orderId or productId makes checkNotNull throw IllegalStateException, which
        // ends readJson before json is stored.
        orderId = checkNotNull(JsonUtils.getStringOrNull(element, "orderId"))
        sku = checkNotNull(JsonUtils.getStringOrNull(element, "productId"))
        packageName = JsonUtils.getStringOrNull(element, "packageName")
        purchaseState = JsonUtils.getInt(element, "purchaseState", -1)
        token = JsonUtils.getStringOrNull(element, "token")
        // Falls back to the purchaseToken key when token is absent.
        if (token == null) {
            token = JsonUtils.getStringOrNull(element, "purchaseToken")
        }
        purchaseId = JsonUtils.getStringOrNull(element, "purchaseId")
        // Defaults to false when the key is absent, unlike the field's initial value of true.
        autoRenewing = JsonUtils.getBoolean(element, "autoRenewing", false)
    }

    fun readJson(json: JsonObject) {
        var js2 = JsonUtils.findChild(json, "subscription")
        signature = JsonUtils.getStringOrNull(js2, "signature")

        // Child
        js2 = JsonUtils.findChild(js2, "purchase")
        if (js2 != null) {
            readFields(js2)
        }

        // Stores only the purchase child, not the whole subscription object; when that child is
        // missing, readFields is skipped.
        this.json = JsonUtils.stringify(js2)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Purchase) {
            return false
        }
        val that = other
        // signature, packageName and the stored JSON take no part in equality.
        return if (sku != that.sku) {
            false
        } else if (orderId != that.orderId) {
            false
        } else if (autoRenewing != that.autoRenewing) {
            false
        } else if (purchaseState != that.purchaseState) {
            false
        } else if (token != that.token) {
            false
        } else {
            purchaseId == that.purchaseId
        }
    }

    fun writeTo(parent: MutableMap<String, JsonElement>) {
        val parentRO = JsonUtils.getOrCreateChildMap(parent, "subscription")
        JsonUtils.setString(parentRO, "signature", signature)
        val j = json
        if (j != null) {
            parentRO["purchase"] = JsonUtils.parse(j)
        } else {
            // This fallback shape carries only these four fields; token, autoRenewing and
            // packageName are not written.
            val panentRO2 = JsonUtils.getOrCreateChildMap(parentRO, "purchase")
            JsonUtils.setString(panentRO2, "orderId", orderId)
            JsonUtils.setString(panentRO2, "productId", sku)
            JsonUtils.setString(panentRO2, "purchaseId", purchaseId)
            JsonUtils.setInt(panentRO2, "purchaseState", purchaseState)
        }
    }

    override fun hashCode(): Int {
        var result = 0
        val j = json
        if (j != null) {
            result = j.hashCode()
        }
        return result
    }

    override fun toString(): String {
        return "Purchase. Json: $json"
    }
}
