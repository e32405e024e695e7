/*
 * Concrete Stack subtype, tagged "vstack" when serialized polymorphically within the sealed
 * hierarchy.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vstack")
class VStack : Stack()
