/*
 * Serializable label component holding display text, intro-price text, highlights, an optional
 * linked plan vendor id and an optional countdown length.
 */
package io.fenteno.views.template.models

import io.fenteno.common.CountdownHelper
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("label")
data class Label(
    val text: String? = null,
    @SerialName("intro_price_text") val introText: String? = null,
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    val highlights: List<Highlight>? = null,
    @SerialName("countdown_in_seconds") val countdownInSeconds: Long? = null
): Component() {

    /**
     * Derived once at construction from countdownInSeconds and not serialized; null when no
     * countdown is given.
     */
    @Transient
    val countdownDate: Date? = countdownInSeconds?.let { CountdownHelper.getEndDate(it) }

    /**
     * Yields null without a vendor id or before store products exist.
     */
    suspend fun plan(): PLYPlan? {
        if (planVendorId == null) return null
        if (!PLYProductsManager.hasStoreProducts()) return null
        return Fenteno.plan(planVendorId)
    }
}
