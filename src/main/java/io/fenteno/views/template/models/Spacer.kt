/*
 * Models a serializable spacer, tagged "spacer", that reports both height and width when its base
 * sizing does or its style sets a size.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("spacer")
class Spacer: Component() {
    override fun hasHeight(): Boolean {
        return super.hasHeight() || style().size != null
    }

    override fun hasWidth(): Boolean {
        return super.hasWidth() || style().size != null
    }
}
