package request

import android.content.Context

/**
 * Options of one request. Only the context is held, e.g. to read the configuration that
 * resources resolve against.
 */
class Options(val context: Context)
