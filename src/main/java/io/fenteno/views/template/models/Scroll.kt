/*
 * Models a serializable scroll component, tagged "scroll", that wraps an optional child read from
 * the "component" key and scrolls vertically unless told otherwise.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.Direction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("scroll")
data class Scroll(@SerialName("component") val child: Component? = null,
                  val direction: Direction = Direction.vertical): Component() {

    override fun toString(): String {
        return "Scroll(child=$child, direction=$direction)"
    }
}
