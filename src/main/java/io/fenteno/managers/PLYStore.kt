package io.fenteno.managers

import android.app.Activity
import io.fenteno.models.PLYStoreProductDetails
import io.fenteno.models.PLYStoreType

/**
 * The app store's billing as the SDK uses it. The store module's class (PLYManager.storeClass)
 * implements it and is loaded by name, so the SDK does not depend on a billing library.
 */
interface PLYStore {
    val storeType: PLYStoreType

    /** Where the user redeems a promo code. */
    val promoCodeUrl: String

    /** Formatted price, period and intro price of the given store products the store sells. */
    suspend fun productDetails(storeProductIds: List<String>): Map<String, PLYStoreProductDetails>

    /** Buys a product; [replacing] is the store product the user owns of the same subscription (a plan change). */
    suspend fun purchase(activity: Activity, storeProductId: String, replacing: String?): PLYStorePurchaseResult

    /** The purchases the user owns in the store. */
    suspend fun ownedPurchases(): List<PLYStoreReceipt>
}

/** A store purchase: what the API validates. */
data class PLYStoreReceipt(val storeProductId: String, val token: String)

sealed class PLYStorePurchaseResult {
    object Cancelled : PLYStorePurchaseResult()
    class Purchased(val receipt: PLYStoreReceipt) : PLYStorePurchaseResult()

    /** A plan change the store applies at the next renewal. */
    object Deferred : PLYStorePurchaseResult()
}
