package core

/**
 * Reads and writes one value held somewhere else, so that an animation can drive it.
 */
interface ValueWrapper<T> {
    /**
     * Reads the current value from where it is held.
     */
    fun get(): T

    fun set(value: T)
}
