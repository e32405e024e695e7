/*
 * Draws a separator line as a coloured view. Its thickness comes from the style, and its length
 * comes from the style or fills the parent.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.ViewGroup
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.views.PLYSeparator
import kotlin.math.roundToInt

class SeparatorView(override val context: Context, override val component: Separator) : ChildView<Separator>(context, component) {
    override val view: PLYSeparator = PLYSeparator(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        val thickness = component.style().thickness
        // Only isHorizontal == false gives a vertical line; true or null both fall to the
        // horizontal branch.
        if(component.isHorizontal == false){
            // Thickness is converted with px() and rounded; with no thickness set, the line is
            // 1.px() thick.
            val width = thickness?.px()?.roundToInt() ?: 1.px()

            // With no style height, MATCH_PARENT makes the line span its parent.
            val height = if(component.style().height != null) {
                view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            view.layoutParams = ViewGroup.LayoutParams(width, height)
        } else {
            // The horizontal length is the style width if set, with MATCH_PARENT as computeWidth's
            // fallback, and otherwise the full parent width.
            val width = if(component.style().width != null) {
                view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            val height = thickness?.px()?.roundToInt() ?: 1.px()
            view.layoutParams = ViewGroup.LayoutParams(width, height)
        }

        component.style().color?.let {
            view.setBackgroundColor(it.parseColor())
        }
    }
}
