package ui

import android.util.DisplayMetrics

object DisplayUtils {

    /**
     * Density-independent pixels to pixels, unrounded, e.g. 16dp at density 2 gives 32.
     */
    fun dpToPx(metrics: DisplayMetrics, dp: Float): Float = dp * metrics.density
}
