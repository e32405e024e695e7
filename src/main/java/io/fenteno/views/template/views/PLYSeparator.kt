/*
 * Plain view used as a separator that measures to its suggested minimum size unless the parent
 * demands an exact size.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class PLYSeparator(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyleAttr, defStyleRes) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize2(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize2(suggestedMinimumHeight, heightMeasureSpec)
        )
    }

    companion object {
        /**
         * UNSPECIFIED keeps the default; EXACTLY always uses the spec size.
         */
        private fun getDefaultSize2(defaultSize: Int, measureSpec: Int): Int {
            var result = defaultSize
            val specMode = MeasureSpec.getMode(measureSpec)
            val specSize = MeasureSpec.getSize(measureSpec)
            when (specMode) {
                MeasureSpec.UNSPECIFIED -> result = defaultSize
                // Unlike View.getDefaultSize, AT_MOST takes the smaller value rather than the spec
                // size: minimum height 2 under AT_MOST 800 measures 2, not 800.
                MeasureSpec.AT_MOST -> result = min(defaultSize, specSize)
                MeasureSpec.EXACTLY -> result = specSize
            }
            return result
        }
    }
}
