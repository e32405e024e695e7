/*
 * Parent component whose serial name, used as its polymorphic type value, is zstack.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("zstack")
class Frame: ParentComponent()
