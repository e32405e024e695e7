/*
 * Serializable gradient of color strings and an angle, both optional and defaulting to null.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundGradient(
    val colors: List<String>? = null,
    val angle: Float? = null,
)
