/*
 * Shows a stack's children in a single LinearLayout, as a row or as a column.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.widget.LinearLayout
import io.fenteno.views.template.models.HStack
import io.fenteno.views.template.models.Stack

/** vstack / hstack: its children in a column or a row. */
class StackView(
    override val context: Context,
    override val component: Stack
) : ContainerView<Stack>(context, component) {

    override val view: LinearLayout = LinearLayout(context).apply {
        // Any Stack that is not an HStack becomes a column, and FentenoView.layoutParamsFor reads
        // this orientation to choose the axis that expand_to_fill stretches.
        orientation = if (component is HStack) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    }
}
