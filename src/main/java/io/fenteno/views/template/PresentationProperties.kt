/*
 * Tracks the container views built for one presentation, together with the ids of the selected
 * plan and the selected presentation, and pushes selection state into those views. The constructor
 * walks the component tree to count the containers it expects, and addContainer registers views as
 * they are built, notifying PLYViewController when about 95% of them have arrived. Selection,
 * lifecycle, dimension and focus calls reach only containers whose isSetup is true.
 * applySelectedForPlan and applySelectedForPresentation first store the new id, then on the Main
 * dispatcher set earlier or non-matching views back to normal and mark matching views and
 * carousels as selected.
 */
package io.fenteno.views.template

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PresentationProperties(
    val presentation: PLYInternalPresentation,
    val containers: MutableList<ContainerView<*>> = mutableListOf(),
    selectedPlanId: String? = null,
    selectedPresentationId: String? = null
) {

    /**
     * Expected container count, fixed once in init from the presentation tree and used only as the
     * threshold in addContainer.
     */
    private var numberOfContainers = 0
    var selectedPlanId: String? = selectedPlanId
        private set
    var selectedPresentationId: String? = selectedPresentationId
        private set

    /**
     * Copies the list before filtering and rebuilds it on every call, so each caller sees the
     * views that are set up at the moment of the call.
     */
    private fun containersSetup(): List<ContainerView<*>> = containers.toList().filter { it.isSetup }

    init {
        countNumberOfContainers(presentation.root)
    }

    /**
     * Counts one for each ParentComponent and for each Scroll that is not a ParentComponent, and
     * zero for any other component. A Carousel counts as one, and its subtree is not visited.
     * Example: a parent holding two text leaves and a carousel of three pages gives 2.
     */
    private fun countNumberOfContainers(component: Component?) {
        if (component is ParentComponent) {
            numberOfContainers++
            if (component is Carousel) {
                // Do not count carousel children individually
                return
            }
            component.components().forEach { countNumberOfContainers(it) }
        } else if (component is Scroll) {
            numberOfContainers++
            countNumberOfContainers(component.child)
        }
    }

    private fun hasComponent(component: Component?): Boolean {
        // A null component counts as present, so callers that pass null, such as restoreState
        // through the controller, are not stopped here.
        component ?: return true
        val container = containersSetup().find { it.component == component }
        // The component may be a container's own component or a child of a set-up container;
        // matching uses equals.
        val child = containersSetup().flatMap { it.children }.find { it.component == component }
        return container != null || child != null
    }

    internal fun removeSelectedForPlan(planVendorId: String?) {
        val purchases = containersSetup().flatMap { container ->
            container.children.filter { child ->
                val checkAction = child.component.actions().firstOrNull()
                // Only the first action counts. A child is kept when that action's planVendorId
                // equals the argument, or when it is a purchase with no planVendorId. For "p1":
                // select p1 is kept, a plain purchase is kept, and a purchase of p2 is dropped.
                !(checkAction?.planVendorId != planVendorId && (checkAction?.type != ActionType.purchase || checkAction?.planVendorId != null))
            }
        }

        val plansWithContainer = containersSetup().filter { container ->
            val checkAction = container.component.actions().firstOrNull()
            !(checkAction?.planVendorId != planVendorId && (checkAction?.type != ActionType.purchase || checkAction?.planVendorId != null))
        }

        purchases.forEach {
            it.updateState(ComponentState.normal)
        }

        plansWithContainer.forEach {
            it.updateState(ComponentState.normal)
        }
    }

    internal fun removeSelectedForPresentation(presentationVendorId: String?) {
        val presentations = containersSetup().flatMap { container ->
            container.children.filter { child ->
                val checkAction = child.component.actions().firstOrNull()
                // Same rule as removeSelectedForPlan, applied to presentationVendorId and
                // open_presentation actions.
                !(checkAction?.presentationVendorId != presentationVendorId && (checkAction?.type != ActionType.open_presentation || checkAction?.presentationVendorId != null))
            }
        }

        val presentationsWithContainer = containersSetup().filter { container ->
            val checkAction = container.component.actions().firstOrNull()
            !(checkAction?.presentationVendorId != presentationVendorId && (checkAction?.type != ActionType.open_presentation || checkAction?.presentationVendorId != null))
        }

        presentations.forEach {
            it.updateState(ComponentState.normal)
        }

        presentationsWithContainer.forEach {
            it.updateState(ComponentState.normal)
        }
    }

    fun addContainer(containerView: ContainerView<*>) {
        // Duplicates are ignored, so a view that registers twice does not move the count toward
        // the threshold.
        if (!containers.contains(containerView)) {
            containers.add(containerView)

            // Fires only when the list grows to exactly the rounded threshold and not on later
            // adds. Example: 20 expected gives 19, and 10 expected gives 10. With 0 expected the
            // threshold is 0, which no add can reach.
            if (containers.size == (numberOfContainers * 0.95).roundToInt()) {
                PLYViewController.onContainersLoaded()
            }
        }
    }

    suspend fun applyDimensionsConstraints() {
        // Constraint changes touch views, so they run on the Main dispatcher whatever the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            containersSetup().forEach { container ->
                container.applyDimensionsConstraints()
            }
        }
    }

    suspend fun applySelectedForPlan(
        component: Component?,
        planVendorId: String?,
        reset: Boolean
    ) {
        // If the plan is already selected, nothing happens, so no event is sent and no view is
        // updated.
        if (selectedPlanId == planVendorId) return
        // Returns before any state changes when the triggering component belongs to no set-up
        // view.
        if (!hasComponent(component)) return

        val previousSelectedPlanId = selectedPlanId
        selectedPlanId = planVendorId

        PLYEvent.setSelectedPlan(planVendorId)

        // With reset, containers whose first action names a different non-null plan go back to
        // normal. Without reset, the previous plan is cleared through removeSelectedForPlan.
        val notMatchingContainers =
            if (reset) {
                containersSetup().filter { container ->
                    val checkAction = container.component.actions().firstOrNull()
                    (checkAction?.planVendorId != null && checkAction.planVendorId != planVendorId)
                }
            } else {
                emptyList()
            }

        val carousels = containersSetup().filterIsInstance<CarouselView>()


        // These lists are built once, before the switch to Main. Views that become set up while
        // this method runs are not included.
        val purchases = containersSetup().flatMap { container ->
            container.children.filter { child ->
                val checkAction = child.component.actions().firstOrNull()
                !(checkAction?.planVendorId != planVendorId && (checkAction?.type != ActionType.purchase || checkAction?.planVendorId != null))
            }
        }

        val plansWithContainer = containersSetup().filter { container ->
            val checkAction = container.component.actions().firstOrNull()
            !(checkAction?.planVendorId != planVendorId && (checkAction?.type != ActionType.purchase || checkAction?.planVendorId != null))
        }

        // coroutineScope returns only after both the launched clearing of the previous plan and
        // the selection block have finished.
        coroutineScope {
            launch(Dispatchers.Main) {
                if (!reset) {
                    previousSelectedPlanId?.let { removeSelectedForPlan(it) }
                }
            }

            withContext(Dispatchers.Main) {
                notMatchingContainers.forEach {
                    it.updateState(ComponentState.normal)
                }

                purchases.forEach {
                    // Matching views become selected, and select_plan is passed as the action type
                    // for the new state.
                    it.updateState(ComponentState.selected, ActionType.select_plan)
                }

                plansWithContainer.forEach {
                    it.updateState(ComponentState.selected, ActionType.select_plan)
                }

                carousels.forEach {
                    // Carousels are given the plan id itself and update their own items.
                    it.selectedPlan(planVendorId)
                }
            }
        }
    }

    suspend fun applySelectedForPresentation(
        component: Component?,
        presentationVendorId: String?,
        reset: Boolean
    ) {
        // Same early exits as applySelectedForPlan: the id is already selected, or the component
        // is not among set-up views.
        if (selectedPresentationId == presentationVendorId) return
        if (!hasComponent(component)) return

        val previousPresentationId = selectedPresentationId
        selectedPresentationId = presentationVendorId

        // Found again when used, so views set up during the wait below are included.
        fun notMatchingContainers() =
            if (reset) {
                containersSetup().filter { container ->
                    val checkAction = container.component.actions().firstOrNull()
                    (checkAction?.presentationVendorId != null && checkAction.presentationVendorId != presentationVendorId)
                }
            } else {
                emptyList()
            }

        fun carousels() = containersSetup().filterIsInstance<CarouselView>()


        fun presentations() = containersSetup().flatMap { container ->
            container.children.filter { child ->
                val checkAction = child.component.actions().firstOrNull()
                !(checkAction?.presentationVendorId != presentationVendorId && (checkAction?.type != ActionType.open_presentation || checkAction?.presentationVendorId != null))
            }
        }

        fun presentationsWithContainer() = containersSetup().filter { container ->
            val checkAction = container.component.actions().firstOrNull()
            !(checkAction?.presentationVendorId != presentationVendorId && (checkAction?.type != ActionType.open_presentation || checkAction?.presentationVendorId != null))
        }

        // The wait happens at most once. After it, the selection goes ahead even if still nothing
        // matches, and the local functions query the views again.
        if (presentations().isEmpty() && presentationsWithContainer().isEmpty()) {
            // No matching view found: wait before applying the selection
            delay(500)
        }

        coroutineScope {
            launch(Dispatchers.Main) {
                if (!reset) {
                    // The previous presentation's matching views go back to normal only when not
                    // resetting.
                    previousPresentationId?.let { removeSelectedForPresentation(it) }
                }
            }

            withContext(Dispatchers.Main) {
                notMatchingContainers().forEach {
                    it.updateState(ComponentState.normal)
                }

                presentations().forEach {
                    it.updateState(ComponentState.selected, ActionType.select_presentation)
                }

                presentationsWithContainer().forEach {
                    it.updateState(ComponentState.selected, ActionType.select_presentation)
                }

                carousels().forEach {
                    it.selectedPresentation(presentationVendorId)
                }
            }
        }
    }


    /**
     * Compares the mutable containers list and both selection ids but not numberOfContainers. The
     * result can change as containers are added or the selections change.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PresentationProperties) return false

        if (presentation != other.presentation) return false
        if (containers != other.containers) return false
        if (selectedPlanId != other.selectedPlanId) return false
        if (selectedPresentationId != other.selectedPresentationId) return false

        return true
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier combination of the same four fields used by equals; a null id
        // contributes 0.
        var result = presentation.hashCode()
        result = 31 * result + containers.hashCode()
        result = 31 * result + (selectedPlanId?.hashCode() ?: 0)
        result = 31 * result + (selectedPresentationId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PresentationProperties(presentation=$presentation, containers=$containers, selectedPlanId=$selectedPlanId, selectedPresentationId=$selectedPresentationId)"
    }

    fun onDestroy() {
        // Like onDisplayed and onHidden, forwards only to containers that are set up.
        containersSetup().forEach { container ->
            container.onDestroy()
        }
    }

    fun onDisplayed() {
        containersSetup().forEach { container ->
            container.onDisplayed()
        }
    }

    fun onHidden() {
        containersSetup().forEach { container ->
            container.onHidden()
        }
    }

    suspend fun restoreState(): Unit? {
        // Clearing each id before calling the controller means that a later apply call on this
        // object with the old id is not skipped by its equality check. The null component passes
        // hasComponent.
        val previousSelectedPlanId = selectedPlanId
        selectedPlanId = null
        PLYViewController.applySelectedForPlan(null, previousSelectedPlanId, true)

        val previousPresentationId = selectedPresentationId
        selectedPresentationId = null
        PLYViewController.applySelectedForPresentation(null, previousPresentationId, true)

        // Returns the first listener's restoreState result, or null when there are no listeners.
        return withContext(Dispatchers.Main) {
            PLYViewController.listeners.firstOrNull()?.restoreState()
        }
    }

    fun setupFocus() {
        // Focus goes to the first set-up container whose first action is select_presentation. Then
        // focus goes to the first such child. When both exist, the child makes its request second.
        val containerFocus = containersSetup().filter { it.component.actions().isNotEmpty() }.firstOrNull { it.component.actions().firstOrNull()?.type == ActionType.select_presentation }
        containerFocus?.componentView?.requestFocus()

        val childrenWithActions = containersSetup().flatMap { it.children }.filter { it.component.actions().isNotEmpty() }
        val childFocus = childrenWithActions.firstOrNull { it.component.actions().firstOrNull()?.type == ActionType.select_presentation }
        childFocus?.componentView?.requestFocus()
    }
}
