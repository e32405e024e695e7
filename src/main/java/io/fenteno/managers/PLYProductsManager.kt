package io.fenteno.managers

object PLYProductsManager {
    /** True once the store gave the details (price, period) of a plan of the catalog. */
    fun hasStoreProducts(): Boolean =
        PLYManager.storage.products.any { product -> product.plans.any { it.storeDetails != null } }
}
