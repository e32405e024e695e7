package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page per child component. Every key may be absent: no page dots, no autoplay (interval in
 * ms, 5000 by default), no wrap, tiles as wide as the carousel. A tile width of 0 or less is an
 * offset from the carousel's width.
 */
@Serializable
@SerialName("carousel")
class Carousel(
    @SerialName("page_control") val pageControl: PageControl? = null,
    @SerialName("page_control_position") val pageControlPosition: String? = null,
    val autoplay: Boolean? = null,
    val interval: Long? = null,
    val infinite: Boolean? = null,
    @SerialName("space_between_tiles") val spaceBetweenTiles: Int? = null,
    @SerialName("tile_width") val tileWidth: String? = null,
) : ParentComponent()
