package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPresentation
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import java.util.concurrent.CopyOnWriteArrayList

/** Loads presentations (from a template or the API) and keeps the session of the one on screen. */
object PLYPresentationManager {
    /** Presentations fetched from the API, newest last. */
    val cachedPresentations: MutableList<PLYInternalPresentation> = CopyOnWriteArrayList()

    /** The view properties of the last presentation loaded: their callbacks serve later views. */
    var propertiesLoaded: PLYPresentationViewProperties? = null

    /** How long the last API fetch took, in ms; null for a template. */
    var networkRequestDuration: Long? = null

    /** The presentation of the session in progress, null between sessions. */
    var currentPresentation: PLYPresentation? = null
        private set

    /**
     * Decodes [template] when given, else fetches the presentation of the properties' presentation
     * id, or of their placement id. Throws a PLYError when it cannot.
     */
    suspend fun getPresentation(
        viewProperties: PLYPresentationViewProperties?,
        displayMode: PLYPresentationDisplayMode,
        template: String?
    ): PLYInternalPresentation {
        val presentation = if (template != null) {
            networkRequestDuration = null
            try {
                plyJson.decodeFromString(PLYInternalPresentation.serializer(), template)
            } catch (e: IllegalArgumentException) {
                throw PLYError.Application("Invalid presentation template: ${e.message}")
            }
        } else {
            val presentationId = viewProperties?.presentationId
            val placementId = viewProperties?.placementId
            val path = when {
                presentationId != null -> "/presentations/${PLYApi.segment(presentationId)}"
                placementId != null -> "/placements/${PLYApi.segment(placementId)}"
                else -> throw PLYError.Application("No presentation or placement id given")
            }
            val start = System.currentTimeMillis()
            val fetched = PLYApi.get("$path?display_mode=${displayMode.name}", PLYInternalPresentation.serializer())
            networkRequestDuration = System.currentTimeMillis() - start
            (if (presentationId == null && fetched.placementVendorId == null) fetched.copy(placementVendorId = placementId) else fetched)
                .also { cachedPresentations.add(it) }
        }
        propertiesLoaded = viewProperties
        return presentation
    }

    /** The plans the presentation's components name, as the catalog holds them. */
    suspend fun fetchAllPlans(presentation: PLYInternalPresentation): List<PLYPlan> {
        val plans = Fenteno.allProducts().flatMap { it.plans }
        return planVendorIds(presentation).mapNotNull { vendorId ->
            plans.firstOrNull { it.vendorId == vendorId }
                .also { if (it == null) PLYLogger.w("Plan $vendorId of ${presentation.vendorId} not found") }
        }
    }

    fun toPublicPresentation(presentation: PLYInternalPresentation) = PLYPresentation(
        vendorId = presentation.vendorId,
        placementVendorId = presentation.placementVendorId,
        audienceVendorId = presentation.audienceVendorId,
        abTestVendorId = presentation.abTestVendorId,
        abTestVariantVendorId = presentation.abTestVariantVendorId,
        plans = planVendorIds(presentation),
    )

    fun sessionStarted(presentation: PLYPresentation) {
        currentPresentation = presentation
    }

    /** Ends the session: its event context and display time go with it. */
    fun sessionClosed() {
        currentPresentation = null
        PLYEvent.reset()
        PLYSessionManager.displayedStartedAt = null
    }

    /** Vendor ids of the plans named by labels and actions, each once, in tree order. */
    private fun planVendorIds(presentation: PLYInternalPresentation): List<String> {
        val ids = LinkedHashSet<String>()
        fun walk(component: Component?) {
            component ?: return
            (component as? Label)?.planVendorId?.let { ids.add(it) }
            component.actions().mapNotNullTo(ids) { it.planVendorId }
            when (component) {
                is ParentComponent -> component.components().forEach { walk(it) }
                is Scroll -> walk(component.child)
                else -> Unit
            }
        }
        walk(presentation.root)
        return ids.toList()
    }
}
