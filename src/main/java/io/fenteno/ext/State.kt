/*
 * Purchase and restoration states published by the store manager. States without data are objects;
 * states that carry a plan, error, message or flag are classes, so each report of them is a new
 * instance.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/** Purchase state of the store, published through Fenteno.purchaseState. */
sealed class State {
    object Empty : State()
    object Disconnected : State()
    object RestoreStarted : State()
    object NotAvailable : State()
    object Setup : State()
    class PurchaseComplete(val plan: PLYPlan?) : State()
    class PurchaseDeferred(val planVendorId: String?) : State()
    /**
     * isSilent is true when PLYManager.restorePurchases was called with silent set.
     */
    class RestorationComplete(val plan: PLYPlan?, val isSilent: Boolean = false) : State()
    class Error(val error: PLYError?) : State()
    class ConsumedError(val message: String?) : State()
    class AlreadyPurchased : State()
    class RestorationFailed(val error: PLYError?, val isSilent: Boolean = false) : State()
    class RestorationNoProducts(val isSilent: Boolean = false) : State()
    class PurchaseFailed(val error: PLYError) : State()
    class RestorePurchases : State()
    class SynchronizePurchases : State()
    class ValidatePurchase : State()
}
