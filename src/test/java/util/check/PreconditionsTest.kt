/*
 * Checks which Preconditions calls throw under which DebugFlags setting, plus the helpers beside
 * them. With both flags off, every check is quiet. strict makes failIfNull, failIfNotNull,
 * failIfFalse and reportException throw, but not failIfTrue. enabled makes failIfTrue throw with
 * the given message, but not failIfFalse. The flags are global, so @After turns both off again.
 */
package util.check

import core.DebugFlags
import java.io.ByteArrayInputStream
import java.io.SequenceInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PreconditionsTest {
    @After
    fun resetFlags() {
        DebugFlags.enabled = false
        DebugFlags.strict = false
    }

    @Test
    fun checksThrowOnlyUnderTheirFlags() {
        Preconditions.failIfTrue(true, "quiet")
        Preconditions.failIfNull(null, "quiet")
        Preconditions.failIfNotNull(1, "quiet")
        Preconditions.failIfFalse(false, "quiet")
        Preconditions.reportException(Exception("quiet"))

        DebugFlags.strict = true
        Preconditions.failIfTrue(true, "debug only")
        assertThrows(RuntimeException::class.java) { Preconditions.failIfNull(null, "null") }
        assertThrows(RuntimeException::class.java) { Preconditions.failIfNotNull(1, "not null") }
        assertThrows(RuntimeException::class.java) { Preconditions.failIfFalse(false, "false") }
        assertThrows(RuntimeException::class.java) { Preconditions.reportException(Exception("e")) }
        Preconditions.failIfNull(1, "fine")

        DebugFlags.strict = false
        DebugFlags.enabled = true
        val e = assertThrows(RuntimeException::class.java) { Preconditions.failIfTrue(true, "debug") }
        assertEquals("debug", e.message)
        Preconditions.failIfFalse(false, "strict only")
    }

    @Test
    fun helpers() {
        // ü and ß take two bytes each in UTF-8, and the string must come back whole.
        assertEquals("grüße", Preconditions.readStreamAsString(ByteArrayInputStream("grüße".toByteArray())))
        // a stream that has only its first part at hand, as a network one
        assertEquals("grüße", Preconditions.readStreamAsString(SequenceInputStream("grü".byteInputStream(), "ße".byteInputStream())))
        assertTrue(Preconditions.containsValue(arrayOf("a", "b"), "b"))
        assertFalse(Preconditions.containsValue(arrayOf(), "b"))
        // Two nulls count as equal; a null compared with a value does not.
        assertTrue(Preconditions.equalsNullSafe(null, null))
        assertFalse(Preconditions.equalsNullSafe(null, "a"))
        assertFalse(Preconditions.equalsNullSafe("a", null))
        assertTrue(Preconditions.equalsNullSafe("a", "a"))
    }
}
