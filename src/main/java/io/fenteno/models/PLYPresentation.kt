/*
 * Holds the presentation models: the serialized form decoded from API responses or templates, the
 * reduced public form handed to the app, and carousel event properties. Every field of the
 * serialized form is optional or defaulted, so JSON that leaves keys out still decodes, with the
 * close button visible and preview off unless the JSON says otherwise.
 */
package io.fenteno.models

import io.fenteno.views.template.models.Component
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A presentation as the API and templates give it: its ids, its look and its component tree. */
@Serializable
data class PLYInternalPresentation(
    @SerialName("vendor_id") val vendorId: String? = null,
    @SerialName("placement_vendor_id") val placementVendorId: String? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
    @SerialName("audience_vendor_id") val audienceVendorId: String? = null,
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("ab_test_vendor_id") val abTestVendorId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("ab_test_variant_vendor_id") val abTestVariantVendorId: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("close_button_color") val closeButtonColor: String? = null,
    @SerialName("is_close_button_visible") val isCloseButtonVisible: Boolean = true,
    val preview: Boolean = false,
    @SerialName("default_presentation_vendor_id") val defaultPresentationVendorId: String? = null,
    @SerialName("default_plan_vendor_id") val defaultPlanVendorId: String? = null,
    val root: Component? = null,
)

/** The presentation as the app sees it. */
data class PLYPresentation(
    val vendorId: String?,
    val placementVendorId: String?,
    val audienceVendorId: String?,
    val abTestVendorId: String?,
    val abTestVariantVendorId: String?,
    val plans: List<String>,
)

/**
 * Unlike the model above it has no serializer, so kotlinx cannot decode it from JSON; nothing here
 * checks that slideIndex lies below numberOfSlides.
 */
data class PLYEventPropertyCarousel(
    val slideIndex: Int,
    val numberOfSlides: Int,
    val autoScroll: Boolean,
    val version: Int,
)
