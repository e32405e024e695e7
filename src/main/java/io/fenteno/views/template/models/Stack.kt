/*
 * Sealed, serializable base for stack components under ParentComponent, so its subtypes form a
 * closed set.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
sealed class Stack : ParentComponent()
