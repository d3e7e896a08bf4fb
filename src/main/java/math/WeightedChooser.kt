package math

import kotlin.random.Random

/**
 * Picks one of the values at random, each as often as its weight (the pair's first) says.
 */
class WeightedChooser<T>(private val items: Array<Pair<Float, T>>) {
    private val total = items.sumOf { it.first.toDouble() }.toFloat()

    fun next(): T {
        var rest = Random.nextFloat() * total
        for (item in items) {
            rest -= item.first
            if (rest < 0f) return item.second
        }
        // Reached when rounding leaves rest at or above zero after the last item, or when all
        // weights are zero; throws on an empty array.
        return items.last().second
    }
}
