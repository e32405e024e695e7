/*
 * Models a serializable separator, tagged "separator", with an optional orientation flag read from
 * "is_horizontal".
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("separator")
data class Separator(@SerialName("is_horizontal") val isHorizontal: Boolean? = null): Component() {
    /**
     * A thickness set in the style counts as a size on both axes, whatever isHorizontal holds, so
     * hasWidth applies the same test.
     */
    override fun hasHeight(): Boolean {
        return super.hasHeight() || style().thickness != null
    }

    override fun hasWidth(): Boolean {
        return super.hasWidth() || style().thickness != null
    }

    override fun toString(): String {
        return "Separator(isHorizontal=$isHorizontal)"
    }
}
