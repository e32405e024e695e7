/*
 * Drives a paywall template view. It turns PLYViewController listener callbacks and store
 * purchase-state changes into TemplateViewState values on a shared flow that the view collects.
 * Every coroutine runs on the main dispatcher under one Job, which destroy cancels while also
 * unregistering the listener. A purchase starts in purchase, which checks existing subscriptions
 * and store type before handing off to PLYManager. Its outcome comes back through
 * Fenteno.purchaseState and is mapped to alerts. verifyConfiguration and getPresentation report
 * failures by waiting for a collector, then emitting LoadFailure and an alert that closes the
 * controller.
 */
package io.fenteno.views.template

import android.app.Activity
import android.content.Context

import io.fenteno.common.getActivity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class PLYTemplateViewModel(
    private val context: Context
) : CoroutineScope, PLYViewController.Listener {

    /**
     * Parent of every coroutine launched here, so cancelling it stops the purchase-state
     * collection and any emit still pending.
     */
    private val job = Job()
    /**
     * Main dispatcher, so emits and the PLYViewController calls made from coroutines run on the
     * main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Assigned from outside after construction. presentation() and properties() hand these to the
     * controller, and viewProperties.presentationId both filters purchase-state events and is
     * passed to PLYPresentationManager.
     */
    var presentation: PLYInternalPresentation? = null
    var properties: PresentationProperties? = null
    var viewProperties: PLYPresentationViewProperties? = null

    /**
     * No replay and no buffer: a value emitted while nothing collects is dropped, and while
     * collectors exist emit suspends until they take it.
     */
    private val _state: MutableSharedFlow<TemplateViewState> = MutableSharedFlow()
    val state = _state.asSharedFlow()


    /**
     * Call once when the view goes away; after the cancel, blocks launched on this scope no longer
     * run, so later listener callbacks produce no states.
     */
    fun destroy() {
        job.cancel()
        PLYViewController.removeListener(this)
    }


     /**
      * Registers during construction, so callbacks can arrive before the caller has set
      * presentation, properties or viewProperties.
      */
     init {
         PLYViewController.addListener(this)

         launch {
             // Reset the store state, then follow purchase state changes after a short delay
             PLYStoreManager.updateState(State.Empty)

             delay(1000)
             // The collection suspends for as long as the flow keeps emitting and ends with the
             // job's cancellation.
             Fenteno.purchaseState
                 .collect { state ->
                     onPurchaseStateChanged(state)
                 }
         }
     }

    private suspend fun onPurchaseStateChanged(state: State) {
        // Only events for the presentation the controller is currently showing are handled; if
        // both the current vendorId and presentationId are null, the check also passes.
        if (PLYViewController.current?.presentation?.vendorId != viewProperties?.presentationId) return

        when (state) {
            is State.PurchaseComplete -> {
                // Result and plan are stored on the controller before the alert; the alert's
                // action closes the controller with true, and the message depends on whether a
                // vendor user id is known.
                PLYViewController.purchaseResult = PLYProductViewResult.PURCHASED
                PLYViewController.planToBuy = state.plan
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        message = if (PLYManager.storage.vendorUserId != null) PLYAlertMessage.InAppSuccess else PLYAlertMessage.InAppSuccessUnauthentified,
                        action = { PLYViewController.close(true) }
                    )
                )
            }

            is State.PurchaseDeferred -> {
                PLYEventManager.newEvent(PLYEvent.ReceiptValidated(planVendorId = state.planVendorId))
                val planToBuy = PLYViewController.planToBuy
                // Finds the product owning planToBuy, then a subscription whose plan belongs to
                // that product; if any step finds nothing, renewalDate is null and the alert is
                // built without a date.
                val product =
                    PLYManager.storage.products.firstOrNull { p -> p.plans.any { it.id == planToBuy?.id } }
                val subscription = product?.let {
                    PLYManager.storage.subscriptions
                        .firstOrNull { s -> product.plans.any { it.id == s.plan.id } }
                }
                val renewalDate = subscription?.data?.getFormattedRenewalDate(context)

                _state.emit(
                    TemplateViewState.DisplayAlert(
                        message = PLYAlertMessage.InAppOptionChangedSuccess(renewalDate),
                        action = { PLYViewController.close(true) }
                    )
                )

                // Progress is hidden here only when no UI listener is set; with one, progress is
                // left as it is.
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }

            is State.RestorationComplete -> {
                PLYViewController.purchaseResult = PLYProductViewResult.RESTORED
                PLYViewController.planToBuy = state.plan
                // A silent restoration records its result and plan but shows no alert and touches
                // no progress state.
                if (state.isSilent) return

                _state.emit(
                    TemplateViewState.DisplayAlert(
                        message = if (PLYManager.storage.vendorUserId != null) PLYAlertMessage.InAppRestorationSuccess else PLYAlertMessage.InAppSuccessUnauthentified,
                        action = { PLYViewController.close(true) }
                    )
                )
            }

            is State.Error -> {
                val error = state.error
                // A null error, a cancelled payment and the listed cloud service errors show no
                // alert, and ProductNotFound shows its own below. Progress is still hidden for all
                // of them.
                if (error != null
                    && error != PLYError.PaymentCancelled
                    && error != PLYError.ProductNotFound
                    && error != PLYError.CloudServiceNetworkConnectionFailed
                    && error != PLYError.CloudServicePermissionDenied
                    && error != PLYError.CloudServiceRevoked
                ) {
                    _state.emit(
                        TemplateViewState.DisplayAlert(
                            message = PLYAlertMessage.InAppError(error)
                        )
                    )
                }
                // A cancelled payment gets no alert, only a PurchaseCancelled event, and then
                // progress is hidden.
                if (error == PLYError.PaymentCancelled) {
                    PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                }

                // ProductNotFound is excluded from the first check and handled here, so it gets
                // exactly one alert.
                if (error == PLYError.ProductNotFound) {
                    _state.emit(
                        TemplateViewState.DisplayAlert(
                            message = PLYAlertMessage.InAppError(error)
                        )
                    )
                }
                hideProgress()
            }

            is State.ConsumedError -> {
                // The consumed-error message is carried in a ValidationFailed error so it can go
                // through the same InAppError alert.
                val error = PLYError.ValidationFailed()
                error.message = state.message
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        message = PLYAlertMessage.InAppError(error)
                    )
                )
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }

            is State.AlreadyPurchased -> {
                // Progress is hidden whatever the UI listener, and no alert is shown.
                hideProgress()
            }
            is State.RestorationFailed -> {
                // Silent restoration failures return before any alert or progress change.
                if (state.isSilent) return
                val error = state.error
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        message = PLYAlertMessage.InAppRestorationError(error)
                    )
                )



                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.RestorationNoProducts -> {
                if (state.isSilent) return
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        message = PLYAlertMessage.InAppError(PLYError.NoProductsToRestore)
                    )
                )

                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }
            is State.PurchaseFailed -> {
                // An unavailable store product additionally logs a StoreProductFetchFailed event;
                // the alert is still shown below.
                if (state.error == PLYError.StoreProductNotAvailable) {
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(message = PLYError.StoreProductNotAvailable.message))
                }
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        message = PLYAlertMessage.InAppError(state.error)
                    )
                )
                if (Fenteno.uiListener == null) {
                    hideProgress()
                }
            }

            // All other states are listed explicitly and ignored, which keeps the when exhaustive.
            State.Disconnected,
            State.RestoreStarted,
            State.Empty,
            State.NotAvailable,
            is State.RestorePurchases,
            State.Setup,
            is State.SynchronizePurchases,
            is State.ValidatePurchase -> Unit
        }
    }

    /**
     * Returns the launched Job. If fetching the user's subscriptions throws, the cached ones from
     * storage are used instead.
     */
    internal fun purchase(activity: Activity?, plan: PLYPlan, onCancelled: (() -> Unit)? = null) = launch {
        val subscriptions = try {
            PLYManager.getInternalUserSubscriptions()
        } catch (e: Exception) {
            PLYManager.storage.subscriptions
        }

        val product = PLYManager.productForPlan(plan)
        // subscription is matched by product, while internalSubscription is matched by store
        // product id. For example, a plan whose store_product_id is already among the
        // subscriptions yields an AlreadyPremium alert whose action hides progress, and nothing is
        // bought.
        val subscription = subscriptions.firstOrNull { it.product.id == product?.id }
        val internalSubscription = subscriptions.firstOrNull { it.plan.store_product_id == plan.store_product_id }
        if (internalSubscription != null) {
            PLYLogger.d("Plan already purchased ${internalSubscription.plan.vendorId}")
            _state.emit(
                TemplateViewState.DisplayAlert(
                    PLYAlertMessage.InAppError(PLYError.AlreadyPremium),
                    action = { hideProgress() }
                )
            )
            return@launch
        }

        val subscriptionStoreType = subscription?.data?.storeType
        // If the product is already subscribed through another store type, the view is asked to
        // confirm instead of buying; with no subscription the type is null and the check is
        // skipped.
        if (subscriptionStoreType != null && subscriptionStoreType != PLYStoreManager.getStoreType()) {
            _state.emit(
                TemplateViewState.ConfirmPurchase(
                    storeType = subscriptionStoreType.getDisplayName(),
                    plan = plan,
                    onCancelled = onCancelled
                )
            )
            return@launch
        }

        // Without a host activity the purchase stops here after logging; no state is emitted and
        // progress is not reset.
        if (activity == null) {
            PLYLogger.e("No activity found as host of Fenteno paywall view")
            return@launch
        }

        // Set before the purchase so the PurchaseDeferred branch can look up the product for this
        // plan.
        PLYViewController.planToBuy = plan
        PLYManager.purchase(activity, plan = plan)
    }


    override fun getActivity(): Activity? {
        return context.getActivity()
    }

    override fun hideProgress() {
       PLYViewController.resetToNormalState()
    }

    /**
     * Each listener callback emits inside its own coroutine because the callbacks cannot suspend
     * and emit may wait for collectors.
     */
    override fun onContainersLoaded() {
        launch {
            _state.emit(TemplateViewState.Loaded)
        }
    }

    override fun onDisplayError(message: PLYAlertMessage) {
        launch {
            _state.emit(TemplateViewState.DisplayAlert(message))
        }
    }

    override fun onOpenExternalDeepLink(url: String) {
        launch {
            _state.emit(TemplateViewState.OpenExternalDeepLink(url))
        }
    }

    override fun onOpenPdfFile(title: String?, url: String) {
        launch {
            _state.emit(TemplateViewState.OpenPDF(title, url))
        }
    }

    override fun onOpenPlacement(placement: String) {
        launch {
            _state.emit(TemplateViewState.OpenPlacement(placement))
        }
    }

    override fun onOpenPresentation(presentationId: String) {
        launch {
            _state.emit(TemplateViewState.OpenPresentation(presentationId))
        }
    }

    override fun onOpenPromoCode() {
        launch {
            _state.emit(TemplateViewState.OpenPromoCode)
        }
    }

    override fun onOpenWebView(title: String?, url: String) {
        launch {
            _state.emit(TemplateViewState.OpenWebView(title, url))
        }
    }

    override fun onPurchase(plan: PLYPlan) {
        // Presentations in preview mode never emit Purchase; progress is reset, so the view does
        // not stay busy.
        if (PLYViewController.current?.presentation?.preview == true) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
            return
        }
        launch {
            _state.emit(TemplateViewState.Purchase(plan))
        }
    }

    override fun onRefresh() {
        launch {
            _state.emit(TemplateViewState.RefreshPresentation)
        }
    }

    override fun onRestore() {
        if (PLYViewController.current?.presentation?.preview == true) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
            return
        }

        // Restore goes straight to PLYManager rather than through the state flow; its outcome
        // arrives through purchaseState as restoration states.
        PLYEventManager.newEvent(PLYEvent.RestoreStarted())
        PLYManager.restorePurchases(false)
    }

    override fun presentation(): PLYInternalPresentation? {
        return presentation
    }

    override fun properties(): PresentationProperties? {
        return properties
    }

    override fun restoreState() {
        launch {
            _state.emit(TemplateViewState.RestoreState)
        }
    }

    override fun selfClose() {
        // The store is marked ready to purchase before the view is told to close itself.
        launch {
            PLYStoreManager.readyToPurchase()
            _state.emit(TemplateViewState.SelfClose)
        }
    }

    /**
     * Returns false after reporting the failure, and true when an API key is set and the SDK is
     * configured, either already or after the single configure attempt here.
     */
    suspend fun verifyConfiguration(): Boolean {
        val apiKey = Fenteno.apiKey
        if(apiKey.isNullOrBlank()) {
            _state.subscriptionCount.first { it > 0 } // emits reach the view once it collects
            _state.emit(TemplateViewState.LoadFailure)
            PLYLogger.e("SDK configuration failed : API Key not set")
            _state.emit(
                TemplateViewState.DisplayAlert(
                    message = PLYAlertMessage.InAppError(PLYError.Application(message = "SDK configuration failed : API Key not set")),
                    action = {
                        PLYViewController.close()
                    }
                )
            )
            return false
        }

        // isConfigured is a pair: first tells whether configuration succeeded, and second names
        // what was missing and is used in the log and alert text.
        if (!PLYManager.isConfigured.first) {
            PLYManager.setContext(context.applicationContext)
            PLYManager.configure()
            if(!PLYManager.isConfigured.first) {
                // Waits for the view to collect so LoadFailure and the alert are not dropped by
                // the non-replaying flow.
                _state.subscriptionCount.first { it > 0 }
                _state.emit(TemplateViewState.LoadFailure)
                PLYLogger.e("SDK configuration failed : ${PLYManager.isConfigured.second} not found")
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        message = PLYAlertMessage.InAppError(PLYError.Application(message = "SDK configuration failed : ${PLYManager.isConfigured.second} not found")),
                        action = {
                            PLYViewController.close()
                        }
                    )
                )

                return false
            }
        }

        return true
    }

    /**
     * Returns null after reporting a PLYError. Exceptions of other types are not caught and reach
     * the caller.
     */
    suspend fun getPresentation(template: String?, displayMode: PLYPresentationDisplayMode): PLYInternalPresentation? {
        try {

            val localPresentation = PLYPresentationManager.getPresentation(
                viewProperties,
                displayMode,
                template
            )

            // Fill missing placement, audience and A/B test ids from the current presentation
            return localPresentation.copy(
                placementVendorId = localPresentation.placementVendorId
                    ?: PLYViewController.current?.presentation?.placementVendorId,
                placementId = localPresentation.placementId
                    ?: PLYViewController.current?.presentation?.placementId,
                audienceId = localPresentation.audienceId
                    ?: PLYViewController.current?.presentation?.audienceId,
                audienceVendorId = localPresentation.audienceVendorId
                    ?: PLYViewController.current?.presentation?.audienceVendorId,
                abTestId = localPresentation.abTestId
                    ?: PLYViewController.current?.presentation?.abTestId,
                abTestVendorId = localPresentation.abTestVendorId
                    ?: PLYViewController.current?.presentation?.abTestVendorId,
                abTestVariantId = localPresentation.abTestVariantId
                    ?: PLYViewController.current?.presentation?.abTestVariantId,
                abTestVariantVendorId = localPresentation.abTestVariantVendorId
                    ?: PLYViewController.current?.presentation?.abTestVariantVendorId,
            )
        } catch (error: PLYError) {
            // As in verifyConfiguration, emits wait for a subscriber so the failure states reach
            // the view.
            _state.subscriptionCount.first { it > 0 }
            _state.emit(TemplateViewState.LoadFailure)
            PLYLogger.e("Error fetching presentation ${error.message}", error)
            _state.emit(
                TemplateViewState.DisplayAlert(
                    message = PLYAlertMessage.InAppError(error),
                    action = { PLYViewController.close() }
                )
            )
            return null
        }
    }
}
