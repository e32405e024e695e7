/*
 * One size variant of an image: URL, width and height, each null when missing.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
data class ImageSize(
    val url: String? = null,
    val width: Int? = null,
    val height: Int? = null
)
