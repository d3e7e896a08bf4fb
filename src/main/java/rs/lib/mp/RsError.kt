package rs.lib.mp

/**
 * An error that the app shows or hands on: an id such as "error", a message for people and optional details.
 */
open class RsError(val id: String, message: String?, details: String? = null) : Exception(message) {
    /**
     * The details can change after creation through setDetails; the message cannot.
     */
    private var detailsText: String? = details

    val details: String?
        get() = detailsText

    fun setDetails(value: String?) {
        detailsText = value
    }

    override fun toString(): String = "RsError(id=$id, message=$message, details=$details)"
}
