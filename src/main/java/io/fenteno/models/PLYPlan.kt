package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** A plan of a product, as the API lists it; storeDetails come from the store once loaded. */
@Serializable
data class PLYPlan(
    val id: String,
    @SerialName("vendor_id") val vendorId: String,
    val name: String? = null,
    @SerialName("store_product_id") val store_product_id: String? = null,
) {
    @Transient
    var storeDetails: PLYStoreProductDetails? = null

    fun hasIntroOffer(): Boolean = storeDetails?.introPrice != null
}

/** What the store tells of a plan: its formatted prices and its period. */
data class PLYStoreProductDetails(
    val price: String,
    val period: String?,
    val introPrice: String? = null,
)

@Serializable
data class PLYProduct(
    val id: String,
    @SerialName("vendor_id") val vendorId: String,
    val name: String? = null,
    val plans: List<PLYPlan> = emptyList(),
)
