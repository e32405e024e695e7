/*
 * Serializable loader component with a fallback default size.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("loader")
class Loader: Component() {

    override fun defaultStyle(): Style {
        val style = super.defaultStyle()
        // Applies 12 by 12 only when no width, height or max width/height is set.
        if (style.width == null && style.maxWidth == null && style.height == null && style.maxHeight == null
        ) {
            style.width = "12"
            style.height = "12"
        }

        return style
    }
}
