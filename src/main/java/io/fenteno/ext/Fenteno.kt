/*
 * Keeps the SDK's global settings and hooks in mutable properties that other code reads at the
 * moment it needs them; for example, PLYApi reads apiBaseUrl and apiKey on every request. Its
 * user, catalog and purchase-state calls pass straight on to PLYManager, PLYStoreManager and
 * PLYViewController.
 */
package io.fenteno.ext

import android.view.View
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.views.template.PLYViewController
import kotlinx.coroutines.flow.Flow

/**
 * Entry point of the SDK: the app sets its API key (and, for another backend, the API base URL)
 * before showing a paywall.
 */
object Fenteno {
    var apiKey: String? = null
    var apiBaseUrl: String = "https://api.fenteno.io/v1"
    var runningMode: PLYRunningMode = PLYRunningMode.Full
    var uiListener: UIListener? = null
    var lottieView: (() -> View)? = null
    var eventListener: ((PLYEvent) -> Unit)? = null

    val purchaseState: Flow<State>
        get() = PLYStoreManager.state

    /**
     * The user stays anonymous until userLogin runs; until then, API calls use storage's generated
     * anonymous id.
     */
    fun isAnonymous(): Boolean = PLYManager.storage.vendorUserId == null

    fun userLogin(vendorUserId: String) {
        PLYManager.storage.vendorUserId = vendorUserId
    }

    /**
     * The handler receives the paywall, the action, its parameters and a callback to proceed or
     * not; passing null removes it.
     */
    fun setPaywallActionsInterceptor(
        handler: ((PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters, (proceed: Boolean) -> Unit) -> Unit)?
    ) {
        PLYViewController.paywallActionHandler = handler
    }

    suspend fun allProducts(): List<PLYProduct> = PLYManager.allProducts()

    /**
     * Returns the first plan in any product whose vendorId matches, or null. A catalog that failed
     * to load also gives null, because allProducts logs the failure and returns what it has.
     */
    suspend fun plan(vendorId: String): PLYPlan? =
        allProducts().flatMap { it.plans }.firstOrNull { it.vendorId == vendorId }

    interface UIListener {
        fun onAlert(alert: PLYAlertMessage)
    }
}

enum class PLYRunningMode {
    Full, TransactionOnly, Observer;

    /**
     * Full and TransactionOnly return true. Observer returns false and logs a warning unless
     * displayLog is false.
     */
    fun checkCanValidateTransaction(displayLog: Boolean = true): Boolean {
        val canValidate = this == Full || this == TransactionOnly
        if (!canValidate && displayLog) {
            PLYLogger.w("Running mode $name doesn't validate transactions")
        }
        return canValidate
    }
}
