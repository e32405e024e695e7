/*
 * Describes an animation component decoded from serialized data and tagged as lottie.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null when its key is absent.
 */
@Serializable
@SerialName("lottie")
data class Lottie(
    @SerialName("animation_url") val animationUrl: String? = null,
    val repeat: Boolean? = null,
    @SerialName("zoom_to_fill") val zoomToFill: Boolean? = null
) : Component()
