package io.fenteno.views.template.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.views.getComponentView
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.views.FentenoView

/**
 * A view holding the views of other components: it creates, sets up and adds one child view per
 * child component, registers itself with the presentation shown, and passes state and lifecycle on.
 */
abstract class ContainerView<T : Component>(
    override val context: Context,
    override val component: T
) : FentenoView<T>(context, component) {

    internal abstract val view: ViewGroup

    override val componentView: View
        get() = view

    val children: MutableList<FentenoView<*>> = mutableListOf()

    /** True once the children are set up: only then does the presentation act on this container. */
    var isSetup = false
        private set

    /** The components to show inside; a carousel's adapter makes its pages itself. */
    protected open fun childComponents(): List<Component> =
        (component as? ParentComponent)?.takeIf { it !is Carousel }?.components().orEmpty()

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        PLYViewController.addContainer(this)
        childComponents().forEach { addChild(it) }
        isSetup = true
    }

    /**
     * The child is set up before it is added, and its layout params are made the type [view]
     * needs (some children set plain ones in their setup).
     */
    private fun addChild(child: Component) {
        val childView = getComponentView(view, child) ?: return
        childView.setup(view)
        val childAndroidView = childView.componentView
        childAndroidView.layoutParams?.let {
            childAndroidView.layoutParams = childView.layoutParamsFor(view, it.width, it.height)
        }
        view.addView(childAndroidView)
        children.add(childView)
    }

    /** Once laid out, this view and its children are held within their max width and height. */
    open fun applyDimensionsConstraints() {
        (listOf<FentenoView<*>>(this) + children).forEach { child ->
            val childView = child.componentView
            val params = childView.layoutParams ?: return@forEach
            var changed = false
            if (child.componentMaxWidth > 0 && childView.width > child.componentMaxWidth) {
                params.width = child.componentMaxWidth
                changed = true
            }
            if (child.componentMaxHeight > 0 && childView.height > child.componentMaxHeight) {
                params.height = child.componentMaxHeight
                changed = true
            }
            if (changed) childView.layoutParams = params
        }
    }

    /** Refreshes the text of the labels inside (plan prices once the store products are known). */
    fun updateLabels() {
        children.forEach {
            when (it) {
                is LabelView -> it.updateText()
                is ContainerView<*> -> it.updateLabels()
            }
        }
    }

    /**
     * Children without actions of their own follow this container's state (a selected plan box
     * colours its texts); those with actions are selected by the presentation for themselves.
     */
    override fun updateState(state: ComponentState, actionType: ActionType?) {
        super.updateState(state, actionType)
        children.forEach {
            if (actionType == null || it.component.actions().isEmpty()) it.updateState(state, actionType)
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        children.forEach { it.onDisplayed() }
    }

    override fun onHidden() {
        super.onHidden()
        children.forEach { it.onHidden() }
    }

    override fun onDestroy() {
        super.onDestroy()
        children.forEach { it.onDestroy() }
    }
}
