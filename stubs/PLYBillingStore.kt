// Stands in for the app store's billing: the class the SDK loads by name (PLYManager.storeClass),
// selling the products of stubs/data/store-catalog.json to a user who pays only when a test says so.
package io.fenteno.billing

import android.app.Activity
import io.fenteno.managers.PLYStore
import io.fenteno.managers.PLYStorePurchaseResult
import io.fenteno.managers.PLYStoreReceipt
import io.fenteno.models.PLYError
import io.fenteno.models.PLYStoreProductDetails
import io.fenteno.models.PLYStoreType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.stubData
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class PLYBillingStore : PLYStore {
    override val storeType = PLYStoreType.GOOGLE_PLAY_STORE
    override val promoCodeUrl = "https://store.example.com/redeem"

    override suspend fun productDetails(storeProductIds: List<String>): Map<String, PLYStoreProductDetails> =
        catalog.filterKeys { it in storeProductIds }

    /** Unpaid (the user cancels) unless [paying]; a paid change of an owned subscription is deferred. */
    override suspend fun purchase(activity: Activity, storeProductId: String, replacing: String?): PLYStorePurchaseResult {
        if (storeProductId !in catalog) throw PLYError.StoreProductNotAvailable
        if (!paying) return PLYStorePurchaseResult.Cancelled
        if (replacing != null && replacing != storeProductId) return PLYStorePurchaseResult.Deferred
        return PLYStorePurchaseResult.Purchased(own(storeProductId))
    }

    override suspend fun ownedPurchases(): List<PLYStoreReceipt> = owned.toList()

    companion object {
        /** Set by a test: the user pays for the next purchases. */
        @Volatile var paying = false

        /** The user's purchases in the store: paid purchases and those a test seeds with [own]. */
        val owned: MutableList<PLYStoreReceipt> = CopyOnWriteArrayList()
        private val tokens = AtomicInteger()

        private val catalog: Map<String, PLYStoreProductDetails> by lazy {
            Json.parseToJsonElement(stubData("store-catalog.json").readText()).jsonObject.mapValues { (_, entry) ->
                val item = entry.jsonObject
                PLYStoreProductDetails(
                    price = item["price"]!!.jsonPrimitive.content,
                    period = item["period"]?.jsonPrimitive?.content,
                    introPrice = item["intro_price"]?.jsonPrimitive?.content,
                )
            }
        }

        /** Records a purchase of [storeProductId] as owned and returns its receipt. */
        fun own(storeProductId: String): PLYStoreReceipt =
            PLYStoreReceipt(storeProductId, "token-$storeProductId-${tokens.incrementAndGet()}").also { owned.add(it) }

        /** Back to a user who owns nothing and does not pay. */
        fun reset() {
            paying = false
            owned.clear()
        }
    }
}
