/*
 * Serializable base for template components built on Styled: it holds the type, focus and fill
 * flags and the tap actions, answers action-type queries and reports whether style() sets a size.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.ActionType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Component: Styled() {

    var type: String = ""
    var focusable: Boolean? = null

    @SerialName("on_tap")
    var action: Action? = null

    /**
     * Reading this returns the stored list, or the single on_tap action wrapped as a list when
     * nothing is stored.
     */
    var actions: List<Action>? = null
        get() = field ?: listOfNotNull(action)

    @SerialName("expand_to_fill")
    var expandToFill: Boolean? = null

    fun actionTypes(): List<ActionType> {
        return actions?.mapNotNull { it.type } ?: listOf()
    }

    fun actions(): List<Action> {
        // If the stored list is empty, this falls back to the single on_tap action.
        return if (actions?.isNotEmpty() == true) actions as List<Action> else (action?.let { listOf(it) } ?: listOf())
    }

    fun hasAction(vararg actions: ActionType): Boolean {
        return !actionTypes().intersect(actions.toSet()).isEmpty()
    }

    fun hasMainAction(vararg actions: ActionType): Boolean {
        // Only the first action's type counts, and the result is false when no action has a type.
        return actionTypes().firstOrNull()?.let { actions.contains(it) } ?: false
    }

    open fun hasHeight(): Boolean {
        return style().height != null || style().size != null || style().thickness != null
    }

    open fun hasWidth(): Boolean {
        return style().width != null
    }
}
