package tracking

/**
 * Analytics event names that group the app's events.
 */
object AnalyticsCategory {
    /**
     * A shared constant, so every event carries the same text.
     */
    const val CATEGORY_ACTION = "action"
}
