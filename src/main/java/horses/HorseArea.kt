package horses

/**
 * A stretch of the landscape where horses walk, from [x1] to [x2] at height [y], in vector units. Its horses take
 * turns in the way they walk.
 */
class HorseArea(val x1: Float, val x2: Float, val y: Float) {
    /**
     * It only grows: horses that leave are not subtracted, so it counts every horse added.
     */
    var horseCount = 0
        private set

    fun onHorseAdded() {
        horseCount++
    }
}
