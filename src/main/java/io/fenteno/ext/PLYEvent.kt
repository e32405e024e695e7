/*
 * Defines the events handed to the app's listener. Each subclass fixes its name and carries its
 * own fields. properties stays null until PLYEventManager.newEvent fills it from the companion's
 * shared state. Paywall code updates that state of plans, selected plan and carousels, and reset
 * clears it between paywalls.
 */
package io.fenteno.ext

import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.models.PLYPlan

/** What PLYEventManager.newEvent adds to an event before handing it to the app. */
data class PLYEventProperties(
    val presentationVendorId: String? = null,
    val placementVendorId: String? = null,
    val audienceVendorId: String? = null,
    val abTestVendorId: String? = null,
    val abTestVariantVendorId: String? = null,
    val plans: List<String> = emptyList(),
    val selectedPlan: String? = null,
    val carousels: List<PLYEventPropertyCarousel> = emptyList(),
)

sealed class PLYEvent(val name: String) {
    /**
     * This is set by PLYEventManager.newEvent just before the listener runs, so it is null on an
     * event that has not been sent.
     */
    var properties: PLYEventProperties? = null

    class PresentationViewed(val networkRequestDuration: Long? = null) : PLYEvent("PRESENTATION_VIEWED")
    class PresentationClosed : PLYEvent("PRESENTATION_CLOSED")
    class PresentationOpened(val presentationVendorId: String) : PLYEvent("PRESENTATION_OPENED")
    class PlacementOpened(val placementVendorId: String) : PLYEvent("PLACEMENT_OPENED")
    class ReceiptValidated(val planVendorId: String?) : PLYEvent("RECEIPT_VALIDATED")
    class PurchaseCancelled : PLYEvent("PURCHASE_CANCELLED")
    class RestoreStarted : PLYEvent("RESTORE_STARTED")
    class PurchaseTapped : PLYEvent("PURCHASE_TAPPED")
    class PurchaseCancelledByApp(val planVendorId: String?) : PLYEvent("PURCHASE_CANCELLED_BY_APP")
    class CarouselSlideSwiped(val slideIndex: Int) : PLYEvent("CAROUSEL_SLIDE_SWIPED")
    class StoreProductFetchFailed(val message: String?) : PLYEvent("STORE_PRODUCT_FETCH_FAILED")

    /** The context shared by the events of the paywall on screen. */
    companion object {
        /**
         * Kept in first-added order, with at most one plan per vendorId; newEvent copies only the
         * vendorIds.
         */
        internal val plans = mutableListOf<PLYPlan>()
        internal var selectedPlan: String? = null
        val carousels: MutableList<PLYEventPropertyCarousel> = mutableListOf()

        /**
         * A plan whose vendorId is already listed is skipped, so adding the same plan twice leaves
         * one entry.
         */
        fun addPlan(plan: PLYPlan) {
            if (plans.none { it.vendorId == plan.vendorId }) plans.add(plan)
        }

        fun setSelectedPlan(planVendorId: String?) {
            selectedPlan = planVendorId
        }

        /**
         * All three parts are cleared, so the next paywall's events carry none of the previous
         * plans, selection or carousels.
         */
        internal fun reset() {
            plans.clear()
            selectedPlan = null
            carousels.clear()
        }
    }
}
