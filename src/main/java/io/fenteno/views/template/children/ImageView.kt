/*
 * Shows a template image. It uses a plain platform image view on TV and AppCompatImageView
 * elsewhere. After layout it applies size caps and a scale mode, then loads the best-fitting URL
 * through the shared Coil loader.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import coil.request.ImageRequest
import io.fenteno.common.isTV
import io.fenteno.managers.PLYManager
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.ImageSize

class ImageView(override val context: Context, override val component: Image) : ChildView<Image>(context, component) {

    override val view: android.widget.ImageView = if (context.isTV()) {
        android.widget.ImageView(context)
    } else {
        AppCompatImageView(context)
    }

    /**
     * Keeps only sizes whose width and height are both known and at least the target. It sorts
     * them by height for a wider-than-tall target and by width otherwise, then takes the smallest.
     * It falls back to imageUrl when nothing fits or sizes is null. Example: for a 300x200 target,
     * candidates 400x300 and 600x400 sort by height as 300 and 400, so 400x300 wins.
     */
    private fun getImageUrl(width: Int, height: Int): String? {
        return component.sizes?.filter { image ->
            image.width?.let { it >= width } ?: false && image.height?.let { it >= height } ?: false
        }
            ?.sortedBy { size ->
                when {
                    width > height -> size.height
                    else -> size.width
                }
            }
            ?.firstOrNull()
            ?.url ?: component.imageUrl
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // post defers this work to the view's message queue, so measuredWidth and measuredHeight
        // may already be set when it runs.
        view.post {
            if (componentMaxHeight > 0) {
                view.maxHeight = componentMaxHeight
            }
            if (componentMaxWidth > 0) {
                view.maxWidth = componentMaxWidth
            }

            view.adjustViewBounds = true

            // Only "fit" and "center" are recognised; any other value, including null from both
            // sources, crops.
            view.scaleType = when (component.contentMode ?: component.style().contentMode) {
                "fit" -> android.widget.ImageView.ScaleType.FIT_CENTER
                "center" -> android.widget.ImageView.ScaleType.CENTER_INSIDE
                else -> {
                    android.widget.ImageView.ScaleType.CENTER_CROP
                }
            }

            val width =
                if (view.measuredWidth > 0) view.measuredWidth else view.computeWidth(
                    component.style().width,
                    -1
                )

            val height = if (view.measuredHeight >0) view.measuredHeight else view.computeHeight(
                component.style().height,
                -1
            )

            view.apply {
                PLYManager.coilImageLoader.enqueue(
                    ImageRequest.Builder(this.context)
                        .data(getImageUrl(width, height))
                        .target(this)
                        .build()
                )
            }
        }
    }
}
