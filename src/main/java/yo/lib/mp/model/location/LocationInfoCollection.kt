/*
 * Keeps one info per id in a process-wide map; putting an id already held replaces its info.
 */
package yo.lib.mp.model.location

/**
 * The known locations' information by id.
 */
object LocationInfoCollection {
    private val infos = mutableMapOf<String, LocationInfo>()

    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    fun getOrNull(id: String?): LocationInfo? = if (id == null) null else infos[id]
}
