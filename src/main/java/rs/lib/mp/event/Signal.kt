package rs.lib.mp.event

/**
 * Hands a value to its listeners, in the order they were added. A listener added with [addOnce] is removed
 * before it is called.
 */
class Signal<T> {
    private val listeners = ArrayList<EventListener<in T>>()
    private val onceListeners = HashSet<EventListener<in T>>()

    fun add(listener: EventListener<in T>) {
        // A listener added twice is still called once per dispatch.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun addOnce(listener: EventListener<in T>) {
        add(listener)
        onceListeners.add(listener)
    }

    fun remove(listener: EventListener<in T>) {
        listeners.remove(listener)
        onceListeners.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
        onceListeners.clear()
    }

    fun dispatch(value: T) {
        // A copy is iterated, so listeners may add or remove listeners during a dispatch.
        for (listener in listeners.toList()) {
            // Skips a listener that an earlier one removed during this dispatch.
            if (!listeners.contains(listener)) continue
            // Removed before the call, so a dispatch made from inside the listener does not reach
            // it again.
            if (onceListeners.remove(listener)) listeners.remove(listener)
            listener.onEvent(value)
        }
    }
}
