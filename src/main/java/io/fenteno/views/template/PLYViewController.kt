/*
 * Routes the actions tapped in paywall template views to the presentation screens that are open.
 * processAction first offers each action to an optional app interceptor that answers through a
 * callback. If there is no interceptor, or it lets the action proceed, continueAction dispatches
 * on the action type to the topmost listener, the navigation helpers or event logging. Listeners
 * share one list kept newest-first, and the selection, layout and label helpers forward to the
 * properties of the first listener that has any. viewWithAction holds one view's state across an
 * action until resetToNormalState clears it.
 */
package io.fenteno.views.template

import android.app.Activity
import android.net.Uri
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call goes to the last registered listener (the paywall on top), except selfClose(all =
 * true) and hideProgress, which reach all of them.
 */
object PLYViewController {
    /**
     * addListener inserts at index 0, so listeners.firstOrNull() is the newest paywall. For
     * example, adding A then B gives [B, A].
     */
    internal val listeners = mutableListOf<Listener>()

    /**
     * resetToNormalState sets this view to normal, then reapplies the paired state, then clears
     * the pair.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? = null
    var planToBuy: PLYPlan? = null
    var defaultCallbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    /**
     * Interceptor. Calling its callback with true lets the SDK run the action unless processAction
     * was called with required. Calling it with false means the app handled it, and progress is
     * hidden on every listener.
     */
    var paywallActionHandler: ((PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters, (proceed: Boolean) -> Unit) -> Unit)? = null

    interface Listener {
        fun presentation(): PLYInternalPresentation?
        fun properties(): PresentationProperties?
        fun onDisplayError(message: PLYAlertMessage)
        fun onOpenWebView(title: String?, url: String)
        fun onOpenPdfFile(title: String?, url: String)
        fun onOpenExternalDeepLink(url: String)
        fun onOpenPlacement(placement: String)
        fun onOpenPresentation(presentationId: String)
        fun getActivity(): Activity?
        fun hideProgress()
        fun onRefresh()
        fun onOpenPromoCode()
        fun restoreState()
        fun selfClose()
        fun onContainersLoaded()
        fun onRestore()
        fun onPurchase(plan: PLYPlan)
    }

    /**
     * The paywall on top that has its presentation (the one below while the top one loads). This
     * is null when no listener has one, so each forwarding call below then does nothing.
     */
    val current
        get() = listeners.firstNotNullOfOrNull { it.properties() }

    /**
     * Unlike current, this does not skip listeners without properties. It takes the first
     * listener's activity and is null when the list is empty.
     */
    internal val currentActivity
        get() = listeners.firstOrNull()?.getActivity()

    fun setupFocus() {
        current?.setupFocus()
    }
    suspend fun restoreState() = current?.restoreState()
    fun addContainer(containerView: ContainerView<*>) {
        current?.addContainer(containerView)
    }
    /**
     * The work runs on Dispatchers.Default rather than the caller's thread. The result is null
     * when no listener has properties.
     */
    suspend fun applyDimensionsConstraints() = withContext(Dispatchers.Default) {
        current?.applyDimensionsConstraints()
    }

    suspend fun applySelectedForPlan(
        component: Component?,
        planVendorId: String?,
        reset: Boolean = false
    ) {
        withContext(Dispatchers.Default) {
            // A null vendor id makes this a no-op. reset is passed through unchanged.
            planVendorId?.let {
                current?.applySelectedForPlan(component, it, reset)
            }
        }
    }

    suspend fun applySelectedForPresentation(
        component: Component?,
        presentationVendorId: String?,
        reset: Boolean = false
    ) {
        withContext(Dispatchers.Default) {
            presentationVendorId?.let {
                current?.applySelectedForPresentation(component, it, reset)
            }
        }
    }

    fun updateAllLabels() {
        current?.containers?.forEach { it.updateLabels() }
    }

    /**
     * Re-adding a listener that is already present does nothing, so it keeps its place. With [B,
     * A], adding A again leaves [B, A] and B stays on top.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(0, listener)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Closing goes through processAction, so an interceptor can take it over or stop it. all
     * becomes closeAll, which continueAction passes to selfClose.
     */
    internal fun close(all: Boolean = false) {
        processAction(
            action = PLYPresentationAction.CLOSE,
            parameters = PLYPresentationActionParameters(
                closeAll = all
            )
        )
    }

    // PDF and http(s) links open inside the app, any other URI is handed out as a deep link
    private fun navigate(title: String?, uri: Uri?) {
        if (uri?.toString()?.endsWith("pdf", true) == true) {
            listeners.firstOrNull()?.onOpenPdfFile(title, uri.toString())
        } else if (uri?.toString()?.startsWith("http") == true) {
            listeners.firstOrNull()?.onOpenWebView(title, uri.toString())
        } else if (uri != null) {
            listeners.firstOrNull()?.onOpenExternalDeepLink(uri.toString())
        }
    }

    fun resetToNormalState() {
        viewWithAction?.let {
            it.first.updateState(ComponentState.normal)
            it.first.updateState(it.second)

            viewWithAction = null
        } ?: run {
            // With no recorded view, every container of the current presentation is reset to
            // normal instead.
            current?.containers?.forEach { container ->
                container.updateState(ComponentState.normal)
            }
        }
    }

    private fun openPresentation(presentation: String?) {
        (presentation ?: current?.selectedPresentationId)?.let {
            PLYEventManager.newEvent(
                event = PLYEvent.PresentationOpened(it)
            )

            listeners.firstOrNull()?.onOpenPresentation(it)
        }
    }

    private fun openPlacement(placement: String?) {
        // A null placement logs no event and opens nothing.
        if (placement == null) return

        PLYEventManager.newEvent(
            event = PLYEvent.PlacementOpened(placement)
        )

        listeners.firstOrNull()?.onOpenPlacement(placement)
    }

    fun onContainersLoaded() {
        listeners.firstOrNull()?.onContainersLoaded()
    }

    /**
     * Runs the SDK's own handling once no interceptor took the action. Apart from selfClose(all),
     * each branch reaches only the topmost listener or a helper built on it.
     */
    internal fun continueAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {
        when (action) {
            PLYPresentationAction.CLOSE -> {
                selfClose(parameters.closeAll)
            }
            PLYPresentationAction.LOGIN -> {
                // After the app's login handler, the user must no longer be anonymous. If they
                // still are, only an error is logged; otherwise the top paywall refreshes.
                if (Fenteno.isAnonymous()) {
                    PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
                } else {
                    listeners.firstOrNull()?.onRefresh()
                }
            }
            PLYPresentationAction.NAVIGATE -> {
                navigate(parameters.title, parameters.url)
            }
            PLYPresentationAction.PURCHASE -> {
                val plan = parameters.plan
                // Purchasing needs both a plan and a running mode that validates transactions.
                // Failing either, the views return to normal state, so the screen does not stay in
                // its action state.
                if (plan != null && Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.firstOrNull()?.onPurchase(plan)
                } else {
                    PLYLogger.e("You are currently in ${Fenteno.runningMode.name} mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\nYou should do one of the following:\n- use the interceptor and handle the purchase actions\n- set Fenteno to handle transactions using one of the following mode: transactionOnly or full")
                    resetToNormalState()
                }
            }
            PLYPresentationAction.RESTORE -> {
                // A restore in a mode that cannot validate transactions just resets view state,
                // without logging here.
                if (Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.firstOrNull()?.onRestore()
                } else {
                    resetToNormalState()
                }
            }
            PLYPresentationAction.OPEN_PLACEMENT -> {
                openPlacement(parameters.placement)
            }
            PLYPresentationAction.OPEN_PRESENTATION -> {
                openPresentation(parameters.presentation)
            }

            PLYPresentationAction.PROMO_CODE -> {
                listeners.firstOrNull()?.onOpenPromoCode()
            }
        }

    }

    internal fun selfClose(all: Boolean) {
        // Iterating a copy keeps the loop valid even if a listener's selfClose removes it from
        // listeners.
        if (all) listeners.toList().forEach { it.selfClose() }
        else listeners.firstOrNull()?.selfClose()
    }

    internal fun hideProgress() {
        listeners.forEach {
            it.hideProgress()
        }
    }

    /**
     * With required set, the SDK never runs the action itself. Without an interceptor, or when the
     * interceptor proceeds, it only logs.
     */
    fun processAction(
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters,
        required: Boolean = false
    ) {
        paywallActionHandler?.let {
            val activity = currentActivity
            val presentation = current?.presentation

            // Built from the top listener's activity and the current presentation's ids. Each id
            // is null when no listener has a presentation.
            val info = PLYPresentationInfo(activity,
                                                   PLYStoreManager.contentId,
                                                   presentation?.vendorId,
                                                   presentation?.placementVendorId,
                                                   presentation?.audienceVendorId,
                                                   presentation?.abTestVendorId,
                                                   presentation?.abTestVariantVendorId)

            // The log after this call is written once the handler returns. A handler that calls
            // back at once therefore has its callback's logs written first.
            it(info, action, parameters) { proceed ->
                if (proceed) {
                    if (required) {
                        PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
                    } else {
                        PLYLogger.i("Executing action ${action.value} as it wasn't handled by interceptor.")
                        continueAction(action, parameters)
                    }

                } else {
                    // When the app declines a purchase that the SDK could have validated, a
                    // PurchaseCancelledByApp event records the plan's vendor id. displayLog =
                    // false keeps this mode check from logging.
                    if (action == PLYPresentationAction.PURCHASE && Fenteno.runningMode.checkCanValidateTransaction(displayLog = false)) {
                        PLYEventManager.newEvent(
                            event = PLYEvent.PurchaseCancelledByApp(planVendorId = parameters.plan?.vendorId)
                        )
                    }
                    PLYLogger.i("Interceptor executed action ${action.value}. Skipping SDK execution.")
                    hideProgress()
                }
            }
            PLYLogger.i("Passing action ${action.value} to interceptor")
        } ?: run {
            if (required) {
                PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
            } else {
                PLYLogger.d("Executing action ${action.value} as no interceptor was declared.")
                continueAction(action, parameters)
            }
        }
    }

    internal fun getPlanToPurchase(planVendorId: String?): PLYPlan? {
        // An explicit vendor id wins over the current selected plan. The search covers the plans
        // of every stored product and takes the first whose vendorId matches.
        val vendor = planVendorId ?: current?.selectedPlanId
        val products = PLYManager.storage.products
        val plans = products.flatMap { it.plans }
        return plans.firstOrNull {
            it.vendorId == vendor
        }.also {
            // A missing plan shows ProductNotFound on the top paywall and returns null. A found
            // plan is recorded as selected and a PurchaseTapped event is sent before it is
            // returned.
            if (it == null) {
                listeners.firstOrNull()?.onDisplayError(PLYAlertMessage.InAppError(
                    PLYError.ProductNotFound))
            } else {
                PLYEvent.setSelectedPlan(it.vendorId)
                PLYEventManager.newEvent(
                    event = PLYEvent.PurchaseTapped()
                )
            }
        }
    }

    var purchaseResult: PLYProductViewResult? = null
}
