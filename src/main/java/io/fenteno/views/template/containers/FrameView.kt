package io.fenteno.views.template.containers

import android.content.Context
import android.widget.FrameLayout
import io.fenteno.views.template.models.Frame

/** zstack: its children on top of each other, the last one in front. */
class FrameView(
    override val context: Context,
    override val component: Frame
) : ContainerView<Frame>(context, component) {

    override val view: FrameLayout = FrameLayout(context)
}
