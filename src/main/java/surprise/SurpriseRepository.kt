package surprise

import i18n.LocalizedStrings

/**
 * The surprises that the app offers, in the order the dialog lists them.
 */
class SurpriseRepository {
    /**
     * Labels are looked up once, when the repository is built; the ids stay fixed.
     */
    private val items = listOf(
        SurpriseItem("amelie", LocalizedStrings.get("Amelie")),
        SurpriseItem("fiesta", LocalizedStrings.get("Fiesta")),
        SurpriseItem("football", LocalizedStrings.get("Football")),
        SurpriseItem("snow_globus", LocalizedStrings.get("Snow globe")),
        SurpriseItem("fillwords", LocalizedStrings.get("Fillwords"))
    )

    fun getItems(): List<SurpriseItem> = items
}
