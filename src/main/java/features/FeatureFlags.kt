package features

/**
 * Switches of features that a build may leave out.
 */
object FeatureFlags {
    /**
     * Background downloads are handed to WorkManager.
     */
    val enqueueWork = true
}
