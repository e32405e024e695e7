package io.fenteno.views.template.containers

import android.content.Context
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import io.fenteno.ext.Direction
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Scroll

/**
 * scroll: its single child in a vertical or horizontal scroll view; a child whose size along the
 * scroll is "fill" is stretched to the visible area at least.
 */
class ScrollContainerView(
    override val context: Context,
    override val component: Scroll
) : ContainerView<Scroll>(context, component) {

    override val view: FrameLayout = if (component.direction == Direction.horizontal) {
        HorizontalScrollView(context).apply { isFillViewport = component.child?.style()?.width == "fill" }
    } else {
        ScrollView(context).apply { isFillViewport = component.child?.style()?.height == "fill" }
    }

    override fun childComponents(): List<Component> = listOfNotNull(component.child)
}
