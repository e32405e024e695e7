/*
 * Spinner element: on draw it passes the component's min and max sizes to the progress bar. It
 * then tints the indeterminate drawable from the style colour.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import io.fenteno.views.parseColor
import io.fenteno.views.template.models.Loader
import io.fenteno.views.template.views.PLYProgressBar

class LoaderView(override val context: Context, override val component: Loader) : ChildView<Loader>(context, component) {
    override val view: PLYProgressBar = PLYProgressBar(context)

    override fun draw() {
        super.draw()

        view.setParams(
            componentMinWidth,
            componentMaxWidth,
            componentMinHeight,
            componentMaxHeight
        )

        component.style().color?.let {
            // Colours shorter than seven characters or lacking a leading # leave the current tint
            // untouched; if parsing throws, the tint falls back to gray.
            if (it.length < 7 || !it.startsWith("#")) return@let
            try {
                view.indeterminateTintList = ColorStateList.valueOf(it.parseColor(Color.GRAY))
            } catch (e: Exception) {
                view.indeterminateTintList =
                    ColorStateList.valueOf(Color.GRAY)
            }
        }
    }
}
