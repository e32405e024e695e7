/*
 * Serializable template component for a video, tagged "video", defaulting to no URL, unmuted, fill
 * content mode and looping.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("video")
data class Video(
    @SerialName("video_url") val videoUrl: String? = null,
    @SerialName("is_muted") val isMuted: Boolean = false,
    @SerialName("content_mode") val contentMode: String = "fill",
    val repeat: Boolean = true,
) : Component()
