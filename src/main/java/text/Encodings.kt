/*
 * Holds the character set the app uses by default, UTF-8.
 */
package text

import java.nio.charset.Charset

object Encodings {
    @JvmField
    val standard: Charset = Charsets.UTF_8
}
