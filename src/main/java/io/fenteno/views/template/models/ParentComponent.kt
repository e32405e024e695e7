package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

/**
 * Sealed, so every container subtype must be declared in this module and package.
 */
@Serializable
sealed class ParentComponent : Component() {
    internal var components: List<Component>? = null

    // Copy of the child components, empty when none were decoded
    fun components(): List<Component> = components?.toList() ?: emptyList()
}
