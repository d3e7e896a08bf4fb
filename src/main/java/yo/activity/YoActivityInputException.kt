package yo.activity

/**
 * The activity's launch input could not be used.
 */
class YoActivityInputException(message: String) : Exception(message)
