package wizard

/**
 * A sequence of pages that the user goes through; its [Result] tells how it ended.
 */
object Wizard {
    class Result(private val code: Int) {
        fun getCode(): Int = code
    }

    /**
     * The codes a Result carries: 0 cancelled, 1 done.
     */
    const val RESULT_CANCEL = 0
    const val RESULT_DONE = 1
}
