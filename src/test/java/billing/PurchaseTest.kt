/*
 * Checks how Purchase reads a subscription record from JSON, exposes its fields, compares and
 * hashes itself, and writes itself back into a map. Each test wraps a purchase record in a
 * subscription object with a signature through read, and turns the written map into a JSON string
 * through written, so assertions compare exact text.
 */
package billing

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import rs.lib.mp.json.JsonUtils

class PurchaseTest {
    private fun read(purchase: String): Purchase {
        // The record is spliced in as raw text, so the string passed in must itself be a JSON
        // object; the parse result is cast to JsonObject, which would throw for any other shape.
        val json = JsonUtils.parse("""{"subscription":{"signature":"sig","purchase":$purchase}}""") as JsonObject
        return Purchase().apply { readJson(json) }
    }

    private fun written(purchase: Purchase): String {
        val map = LinkedHashMap<String, JsonElement>()
        // writeTo fills the given map, and a LinkedHashMap keeps insertion order, so the string
        // below comes out in a stable order for exact comparison.
        purchase.writeTo(map)
        return JsonObject(map).toString()
    }

    @Test
    fun readJsonKeepsTheRecordAndWritesItBack() {
        val record = """{"orderId":"o1","productId":"sku1","purchaseState":0,"purchaseToken":"t1"}"""
        val purchase = read(record)
        assertEquals("o1", purchase.orderId)
        assertEquals("sku1", purchase.sku)
        // The record comes back unchanged, and the hash equals the hash of the raw record text, so
        // a purchase read from JSON hashes by its source string.
        assertEquals("""{"subscription":{"signature":"sig","purchase":$record}}""", written(purchase))
        assertEquals(record.hashCode(), purchase.hashCode())
    }

    @Test
    fun tokenWinsOverPurchaseTokenAndAutoRenewingDefaultsToFalse() {
        val a = read("""{"orderId":"o","productId":"s","token":"t","purchaseToken":"x"}""")
        // A token value comes ahead of purchaseToken, and a missing autoRenewing counts as false;
        // a different autoRenewing or a different token makes the purchases unequal.
        assertEquals(a, read("""{"orderId":"o","productId":"s","purchaseToken":"t","autoRenewing":false}"""))
        assertNotEquals(a, read("""{"orderId":"o","productId":"s","token":"t","autoRenewing":true}"""))
        assertNotEquals(a, read("""{"orderId":"o","productId":"s","token":"x"}"""))
    }

    @Test
    fun aPurchaseNotReadFromJsonIsWrittenInItsRebuiltForm() {
        val purchase = Purchase()
        purchase.orderId = "o2"
        purchase.sku = "sku2"
        // With no source record, hashCode is 0, and the written form is rebuilt from the fields,
        // with no signature and purchaseState -1.
        assertEquals(0, purchase.hashCode())
        assertEquals(
            """{"subscription":{"purchase":{"orderId":"o2","productId":"sku2","purchaseState":-1}}}""",
            written(purchase)
        )
    }

    @Test
    fun aRecordWithoutOrderIdFails() {
        assertThrows(IllegalStateException::class.java) { read("""{"productId":"s"}""") }
    }
}
