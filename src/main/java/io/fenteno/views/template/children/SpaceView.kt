/*
 * Spacer element: it picks a drawable View when the style sets any colour or gradient, and a
 * lightweight Space otherwise. It then sizes the chosen view from the style.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.template.models.Spacer

class SpaceView(override val context: Context, override val component: Spacer) : ChildView<Spacer>(context, component) {
    override val view: View

    /**
     * view is assigned once here because the choice depends on the style; a Space draws nothing,
     * so any colours would be lost on it.
     */
    init {
        if(hasToDraw()) {
            view = View(context)
        } else {
            view = Space(context)
        }
    }

    private fun hasToDraw() : Boolean {
        return component.style().backgroundColor != null
                || component.style().backgroundGradient != null
                || component.style().color != null
                || component.style().borderColor != null
                || component.style().selectedColor != null
                || component.style().unSelectedColor != null
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // When size is set, that one value feeds both the width and the height computations.
        // Otherwise width and height are computed separately from their own style fields.
        val width = if(component.style().size != null) {
            view.computeWidth(component.style().size)
        } else {
            view.computeWidth(component.style().width)
        }

        val height = if(component.style().size != null) {
            view.computeHeight(component.style().size)
        } else {
            view.computeHeight(component.style().height)
        }

        view.layoutParams = ViewGroup.LayoutParams(width, height)
    }
}
