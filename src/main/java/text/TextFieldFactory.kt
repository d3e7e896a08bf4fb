/*
 * Creates a new text field from a text format on each call.
 */
package text

object TextFieldFactory {
    fun create(format: TextFormat): TextField = TextField(format)
}
