package resource

import android.graphics.Typeface

/**
 * The app's shared resources.
 */
object ResourceHub {
    /**
     * The font of the app's texts.
     */
    fun getFont(): Typeface = Typeface.DEFAULT
}
