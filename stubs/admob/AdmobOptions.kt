// Stand-in for the ad network's consent options: whether ads may be personalized.
package admob

class AdmobOptions(private val personalized: Boolean) {
    fun isPersonalized(): Boolean = personalized
}
