package io.fenteno.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import coil.ImageLoader
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYStoreType
import io.fenteno.models.PLYSubscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

/** What the SDK keeps of the user, the catalog and the user's subscriptions. */
class PLYStorage {
    @Volatile var vendorUserId: String? = null
    /** Identifies an anonymous user to the API until the app logs one in. */
    val anonymousUserId: String = "anonymous-${UUID.randomUUID()}"
    @Volatile var products: List<PLYProduct> = emptyList()
    @Volatile var subscriptions: List<PLYSubscription> = emptyList()

    val userId: String
        get() = vendorUserId ?: anonymousUserId
}

/**
 * Configures the SDK (finds the store's billing by class name), loads the catalog from the API
 * with its store details, and runs purchases and restorations, reporting them through
 * PLYStoreManager.updateState.
 */
@SuppressLint("StaticFieldLeak") // only the application context is kept
object PLYManager {
    /** The store module's class, an implementation of PLYStore. */
    internal var storeClass = "io.fenteno.billing.PLYBillingStore"

    private var context: Context? = null
    internal var store: PLYStore? = null
        private set
    var isConfigured: Pair<Boolean, String?> = false to null
        private set
    val storage = PLYStorage()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val productsLock = Mutex()

    val coilImageLoader: ImageLoader by lazy {
        ImageLoader.Builder(checkNotNull(context) { "PLYManager.setContext was not called" }).build()
    }

    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun configure() {
        store = runCatching { Class.forName(storeClass).getDeclaredConstructor().newInstance() as PLYStore }
            .onFailure { PLYLogger.e("Store $storeClass not found", it) }
            .getOrNull()
        isConfigured = when {
            context == null -> false to "Context"
            store == null -> false to storeClass
            else -> true to null
        }
    }

    fun productForPlan(plan: PLYPlan): PLYProduct? =
        storage.products.firstOrNull { product -> product.plans.any { it.id == plan.id } }

    /**
     * The catalog: loaded from the API once, then completed with the store's details of each plan
     * until the store has given them. Failures are logged and leave what was loaded. The lock is
     * held off the main thread, so a caller whose main looper stops can't keep it.
     */
    suspend fun allProducts(): List<PLYProduct> = withContext(Dispatchers.IO) { productsLock.withLock {
        try {
            if (storage.products.isEmpty()) {
                storage.products = PLYApi.get("/products", ListSerializer(PLYProduct.serializer()))
            }
            val store = store
            if (store != null && !PLYProductsManager.hasStoreProducts()) {
                val plans = storage.products.flatMap { it.plans }
                val details = store.productDetails(plans.mapNotNull { it.store_product_id }.distinct())
                plans.forEach { plan -> plan.store_product_id?.let { plan.storeDetails = details[it] } }
            }
        } catch (e: Exception) {
            PLYLogger.e("Products could not be loaded: ${e.message}", e)
        }
        storage.products
    } }

    /** The user's subscriptions from the API, kept in storage.subscriptions. */
    suspend fun getInternalUserSubscriptions(): List<PLYSubscription> =
        PLYApi.get("/users/${PLYApi.segment(storage.userId)}/subscriptions", ListSerializer(PLYSubscription.serializer()))
            .also { storage.subscriptions = it }

    /**
     * Buys the plan's store product, then has the API validate the receipt. A subscription the
     * user owns to another plan of the same product on this store makes it a plan change.
     */
    fun purchase(activity: Activity, plan: PLYPlan) {
        scope.launch {
            try {
                val store = store ?: throw PLYError.StoreProductNotAvailable
                val storeProductId = plan.store_product_id ?: throw PLYError.StoreProductNotAvailable
                val product = productForPlan(plan)
                val replacing = storage.subscriptions.firstOrNull {
                    it.product.id == product?.id && it.data.storeType == store.storeType
                }?.plan?.store_product_id
                when (val result = store.purchase(activity, storeProductId, replacing)) {
                    PLYStorePurchaseResult.Cancelled -> PLYStoreManager.updateState(State.Error(PLYError.PaymentCancelled))
                    PLYStorePurchaseResult.Deferred -> PLYStoreManager.updateState(State.PurchaseDeferred(plan.vendorId))
                    is PLYStorePurchaseResult.Purchased -> {
                        val state = try {
                            validate(store.storeType, result.receipt)
                            PLYEventManager.newEvent(PLYEvent.ReceiptValidated(plan.vendorId))
                            State.PurchaseComplete(plan)
                        } catch (e: PLYError) {
                            State.Error(PLYError.ValidationFailed())
                        }
                        PLYStoreManager.updateState(state)
                    }
                }
            } catch (e: PLYError) {
                PLYStoreManager.updateState(State.PurchaseFailed(e))
            } catch (e: Exception) {
                PLYLogger.e("Purchase of ${plan.vendorId} failed", e)
                PLYStoreManager.updateState(State.PurchaseFailed(PLYError.Application(e.message)))
            }
        }
    }

    /** Sends the purchases the user owns in the store to the API. */
    fun restorePurchases(silent: Boolean) {
        scope.launch {
            PLYStoreManager.updateState(State.RestoreStarted)
            try {
                val store = store ?: throw PLYError.StoreProductNotAvailable
                val owned = store.ownedPurchases()
                if (owned.isEmpty()) {
                    PLYStoreManager.updateState(State.RestorationNoProducts(silent))
                    return@launch
                }
                val restored = owned.map { validate(store.storeType, it) }.last()
                val plan = allProducts().flatMap { it.plans }.firstOrNull { it.id == restored.plan.id } ?: restored.plan
                PLYStoreManager.updateState(State.RestorationComplete(plan, silent))
            } catch (e: PLYError) {
                PLYStoreManager.updateState(State.RestorationFailed(e, silent))
            } catch (e: Exception) {
                PLYLogger.e("Restoration failed", e)
                PLYStoreManager.updateState(State.RestorationFailed(PLYError.Application(e.message), silent))
            }
        }
    }

    /** Posts a receipt; the API answers with the subscription it recorded. */
    private suspend fun validate(storeType: PLYStoreType, receipt: PLYStoreReceipt): PLYSubscription {
        val body = buildJsonObject {
            put("user_id", storage.userId)
            put("store_type", plyJson.encodeToJsonElement(PLYStoreType.serializer(), storeType))
            put("store_product_id", receipt.storeProductId)
            put("token", receipt.token)
            PLYStoreManager.contentId?.let { put("content_id", it) }
        }
        val subscription = try {
            PLYApi.post("/receipts", body.toString(), PLYSubscription.serializer())
        } catch (e: PLYError.Application) {
            PLYLogger.e("Receipt of ${receipt.storeProductId} refused: ${e.message}")
            throw PLYError.ValidationFailed()
        }
        storage.subscriptions = storage.subscriptions.filter { it.id != subscription.id } + subscription
        return subscription
    }
}
