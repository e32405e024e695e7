/*
 * Constraint layout whose measurement is clamped between optional min and max sizes set through
 * setParams; onMeasure rewrites each parent spec's size while keeping its mode, then lets
 * ConstraintLayout measure as usual.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class PLYFrameLayout(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * A bound of zero or less is disabled, and all four stay 0 until setParams is called.
     */
    private var componentMinWidth: Int = 0
    private var componentMaxWidth: Int = 0
    private var componentMinHeight: Int = 0
    private var componentMaxHeight: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var computedWidthSpec = widthMeasureSpec
        // Max is checked against the parent's size: with max 300 and AT_MOST 500 the spec becomes
        // AT_MOST 300.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(widthMeasureSpec) ) {
            computedWidthSpec = MeasureSpec.makeMeasureSpec(componentMaxWidth, MeasureSpec.getMode(widthMeasureSpec))
        }
        // Min is checked after the max clamp, so min wins when it exceeds max; min 100 against
        // EXACTLY 60 gives EXACTLY 100.
        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(computedWidthSpec) ) {
            computedWidthSpec = MeasureSpec.makeMeasureSpec(componentMinWidth, MeasureSpec.getMode(widthMeasureSpec))
        }

        var computedHeightSpec = heightMeasureSpec
        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(heightMeasureSpec) ) {
            computedHeightSpec = MeasureSpec.makeMeasureSpec(componentMaxHeight, MeasureSpec.getMode(heightMeasureSpec))
        }
        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(computedHeightSpec) ) {
            computedHeightSpec = MeasureSpec.makeMeasureSpec(componentMinHeight, MeasureSpec.getMode(heightMeasureSpec))
        }

        super.onMeasure(computedWidthSpec, computedHeightSpec)
    }

    /**
     * New bounds apply only from the next measure pass, since this method doesn't request layout.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }
}
