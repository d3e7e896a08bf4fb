package yo.lib.mp.model.landscape

import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Picks the random landscapes: the current one, the ones before it (oldest first, at most [HISTORY_SIZE]) and how
 * many were picked, kept in the options database. A subclass schedules the next download.
 */
abstract class RandomLandscapeController(val manager: LandscapeManager) {
    var currentId: String? = null
        private set
    var counter = 0
        private set
    private val historyList = ArrayList<String>()

    fun getHistoryList(): List<String> = historyList

    /**
     * Reads the state that the options database keeps; the model's load task calls it.
     */
    fun load() {
        val db = MpOptionsDatabaseAccess.db
        currentId = db.selectValue(KEY_CURRENT_ID).executeAsOneOrNull()
        counter = db.selectValue(KEY_COUNTER).executeAsOneOrNull()?.toInt() ?: 0
        historyList.clear()
        // History is stored as ids joined by spaces. Empty pieces are dropped, so an empty value
        // gives an empty list.
        db.selectValue(KEY_HISTORY).executeAsOneOrNull()?.let { historyList.addAll(it.split(" ").filter(String::isNotEmpty)) }
    }

    /**
     * The landscape [landscapeId] is the next random one; the current one goes to the history.
     */
    fun onNextReady(landscapeId: String) {
        // The old current id goes to the end of the history. Past HISTORY_SIZE the oldest are
        // dropped: with 10 held, adding one removes the first.
        currentId?.let { historyList.add(it) }
        while (historyList.size > HISTORY_SIZE) historyList.removeAt(0)
        currentId = landscapeId
        // counter counts every landscape taken, not the size of the history.
        counter++
        val db = MpOptionsDatabaseAccess.db
        // All three values are written on each change, so the next load() finds the state just
        // set.
        db.setValue(KEY_CURRENT_ID, landscapeId)
        db.setValue(KEY_COUNTER, counter.toString())
        db.setValue(KEY_HISTORY, historyList.joinToString(" "))
    }

    /**
     * Downloads the next random landscape after [delay] milliseconds.
     */
    fun scheduleNextDownload(delay: Long) {
        doScheduleNextDownload(delay)
    }

    protected abstract fun doScheduleNextDownload(delay: Long)

    companion object {
        const val HISTORY_SIZE = 10
        private const val KEY_CURRENT_ID = "random_landscape_current_id"
        private const val KEY_COUNTER = "random_landscape_counter"
        private const val KEY_HISTORY = "random_landscape_history"
    }
}
