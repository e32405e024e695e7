/*
 * Resolves a component's active style from a map keyed by ComponentState value, using the mutable
 * state field.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.ComponentState
import kotlinx.serialization.Serializable

@Serializable
abstract class Styled {
    var styles: Map<String, Style>? = null
    var state: ComponentState = ComponentState.normal

    open fun defaultStyle(): Style = styles?.get(ComponentState.normal.value) ?: DefaultStyle()
    fun hasState(state: ComponentState): Boolean = styles?.get(state.value) != null

    open fun style(): Style {
        // A missing entry for the current state falls back to the normal-state entry, then to a
        // new DefaultStyle.
        return styles?.get(state.value) ?: defaultStyle()
    }
}
