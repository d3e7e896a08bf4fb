package rs.lib.mp.task

/**
 * A task that its owner finishes by calling [done].
 */
class ManualTask : Task()
