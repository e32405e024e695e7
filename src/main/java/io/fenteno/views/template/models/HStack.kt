/*
 * Serializable Stack subclass whose polymorphic type name is "hstack".
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hstack")
class HStack : Stack()
