package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYEventProperties
import io.fenteno.ext.PLYLogger
import io.fenteno.views.template.PLYViewController

object PLYEventManager {
    /**
     * Completes the event with the context of the session's presentation, so a paywall closing
     * over another still sends its own (else of the paywall on screen): its ids, the plans shown,
     * the selected plan and the carousels; then hands it to Fenteno.eventListener.
     */
    fun newEvent(event: PLYEvent) {
        val presentation = PLYPresentationManager.currentPresentation
            ?: PLYViewController.current?.presentation?.let { PLYPresentationManager.toPublicPresentation(it) }
        event.properties = PLYEventProperties(
            presentationVendorId = presentation?.vendorId,
            placementVendorId = presentation?.placementVendorId,
            audienceVendorId = presentation?.audienceVendorId,
            abTestVendorId = presentation?.abTestVendorId,
            abTestVariantVendorId = presentation?.abTestVariantVendorId,
            plans = PLYEvent.plans.toList().map { it.vendorId },
            selectedPlan = PLYEvent.selectedPlan,
            carousels = PLYEvent.carousels.toList(),
        )
        PLYLogger.d("Event ${event.name} ${event.properties}")
        Fenteno.eventListener?.invoke(event)
    }
}
