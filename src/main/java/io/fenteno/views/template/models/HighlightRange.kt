/*
 * Serializable pair of integer start and end positions; both fields are required in input because
 * neither has a default.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
data class HighlightRange(
    val start: Int,
    val end: Int
)
