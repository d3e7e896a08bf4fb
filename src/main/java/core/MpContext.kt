package core

import android.content.Context

/**
 * The platform context handed to code that needs resources or display metrics.
 */
class MpContext(val context: Context)
