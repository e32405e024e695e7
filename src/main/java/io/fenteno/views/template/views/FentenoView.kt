package io.fenteno.views.template.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.fenteno.common.isTV
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.BackgroundGradient
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Style
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The Android view of one [component]: sizes it inside its parent, draws the style of the
 * component's current state and runs its actions when tapped. Coroutines run on the main thread
 * until [onDestroy].
 */
abstract class FentenoView<T : Component>(
    open val context: Context,
    open val component: T
) : CoroutineScope {

    abstract val componentView: View

    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /** Bounds from the style in px, 0 when unset. */
    var componentMinWidth: Int = 0
        protected set
    var componentMaxWidth: Int = 0
        protected set
    var componentMinHeight: Int = 0
        protected set
    var componentMaxHeight: Int = 0
        protected set

    /** The state before the last [updateState], null until then. */
    var previousState: ComponentState? = null
        protected set

    // True while draw() owns the background, so a later state without one clears it.
    private var styledBackground = false

    /**
     * A size already set on the view (a carousel tile sizes its page before this) is kept;
     * otherwise the style's width and height apply.
     */
    open fun setup(parent: ViewGroup) {
        val view = componentView
        val style = component.style()
        componentMinWidth = view.computeWidth(style.minWidth, 0).coerceAtLeast(0)
        componentMaxWidth = view.computeWidth(style.maxWidth, 0).coerceAtLeast(0)
        componentMinHeight = view.computeHeight(style.minHeight, 0).coerceAtLeast(0)
        componentMaxHeight = view.computeHeight(style.maxHeight, 0).coerceAtLeast(0)
        view.minimumWidth = componentMinWidth
        view.minimumHeight = componentMinHeight

        val current = view.layoutParams
        view.layoutParams = layoutParamsFor(
            parent,
            current?.width ?: view.computeWidth(style.width),
            current?.height ?: view.computeHeight(style.height)
        )

        if (component.actions().isNotEmpty()) {
            view.setOnClickListener(DebouncedOnClickListener(CLICK_DEBOUNCE_MS) { runActions(component.actions()) })
            if (context.isTV()) handleFocusForTv(component)
        }

        draw()
    }

    /**
     * Layout params of the type [parent] needs, with the component's alignment (h_align / v_align,
     * centred by default) and expand_to_fill (a share of the free space of a stack).
     */
    internal fun layoutParamsFor(parent: ViewGroup, width: Int, height: Int): ViewGroup.LayoutParams {
        val style = component.style()
        val horizontal = horizontalGravity(style.hAlign)
        val vertical = verticalGravity(style.vAlign)
        return when (parent) {
            is LinearLayout -> {
                val isVertical = parent.orientation == LinearLayout.VERTICAL
                val expand = component.expandToFill == true
                LinearLayout.LayoutParams(
                    if (expand && !isVertical && !component.hasWidth()) 0 else width,
                    if (expand && isVertical && !component.hasHeight()) 0 else height
                ).apply {
                    gravity = if (isVertical) horizontal else vertical
                    if (expand) weight = 1f
                }
            }
            is FrameLayout -> FrameLayout.LayoutParams(width, height, horizontal or vertical)
            else -> ViewGroup.MarginLayoutParams(width, height)
        }
    }

    /** Re-applies the look of the component's current state. */
    open fun draw() {
        val view = componentView
        val style = component.style()
        view.alpha = style.alpha ?: 1f
        (style.padding ?: component.defaultStyle().padding)?.let {
            val padding = it.px.roundToInt()
            view.setPaddingRelative(padding, padding, padding, padding)
        }
        val background = backgroundOf(style)
        if (background != null || styledBackground) {
            view.background = background
            styledBackground = background != null
        }
        view.clipToOutline = background != null && (style.cornerRadius ?: 0f) > 0f
    }

    /**
     * Moves the component to [state] when it has a style for it (normal always), then redraws.
     * A container passes the state on; [actionType] says which selection asks for it.
     */
    open fun updateState(state: ComponentState, actionType: ActionType? = null) {
        previousState = component.state
        if (state == ComponentState.normal || component.hasState(state)) {
            component.state = state
        }
        draw()
    }

    /**
     * TV: the component takes focus and grows while focused; gaining focus runs its selections
     * (a click runs all its actions through the listener set up in [setup]).
     */
    fun handleFocusForTv(component: Component) {
        val view = componentView
        val focusable = component.focusable != false && component.style().alpha != 0f
        view.isFocusable = focusable
        view.isFocusableInTouchMode = focusable
        view.setOnFocusChangeListener { _, hasFocus ->
            (view.parent as? ViewGroup)?.clipChildren = false
            val scale = if (hasFocus) 1.05f else 1f
            view.animate().scaleX(scale).scaleY(scale).start()
            view.elevation = if (hasFocus) 8.px.toFloat() else 0f
            if (hasFocus) {
                runActions(component.actions().filter {
                    it.type == ActionType.select_plan || it.type == ActionType.select_presentation
                })
            }
        }
    }

    private fun runActions(actions: List<Action>) {
        if (actions.isEmpty()) return
        launch { actions.forEach { startAction(it) } }
    }

    suspend fun startAction(action: Action) {
        when (action.type ?: return) {
            ActionType.close -> process(PLYPresentationAction.CLOSE)
            ActionType.close_all -> process(PLYPresentationAction.CLOSE, PLYPresentationActionParameters(closeAll = true))
            ActionType.login -> process(PLYPresentationAction.LOGIN)
            ActionType.navigate -> process(
                PLYPresentationAction.NAVIGATE,
                PLYPresentationActionParameters(url = action.url?.let { Uri.parse(it) }, title = action.title)
            )
            ActionType.purchase -> {
                val plan = PLYViewController.getPlanToPurchase(action.planVendorId) ?: return
                // Shows the pressed look until resetToNormalState gives the view its state back.
                PLYViewController.viewWithAction = Pair(this, component.state)
                updateState(ComponentState.selected, ActionType.purchase)
                process(PLYPresentationAction.PURCHASE, PLYPresentationActionParameters(plan = plan))
            }
            ActionType.restore -> process(PLYPresentationAction.RESTORE)
            ActionType.open_presentation -> process(
                PLYPresentationAction.OPEN_PRESENTATION,
                PLYPresentationActionParameters(presentation = action.presentationVendorId)
            )
            ActionType.open_placement -> process(
                PLYPresentationAction.OPEN_PLACEMENT,
                PLYPresentationActionParameters(placement = action.placementVendorId)
            )
            ActionType.promo_code -> process(PLYPresentationAction.PROMO_CODE)
            ActionType.select_plan -> PLYViewController.applySelectedForPlan(component, action.planVendorId)
            ActionType.select_presentation ->
                PLYViewController.applySelectedForPresentation(component, action.presentationVendorId)
        }
    }

    private fun process(
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters = PLYPresentationActionParameters()
    ) = PLYViewController.processAction(action, parameters)

    open fun onDisplayed() {}

    open fun onHidden() {}

    open fun onDestroy() {
        job.cancelChildren()
    }

    /**
     * A rounded shape filled with the colour or gradient, stroked with the border colour, or
     * ringed by the border gradient; null when the style draws nothing. A spacer's `color` fills it.
     */
    private fun backgroundOf(style: Style): Drawable? {
        val radius = (style.cornerRadius ?: 0f).px
        val borderWidth = (style.borderWidth ?: 0f).px.roundToInt()
        val color = style.backgroundColor ?: style.color.takeIf { component is Spacer }
        val hasBorder = borderWidth > 0 && (style.borderColor != null || style.borderGradient != null)
        if (color == null && style.backgroundGradient == null && !hasBorder && radius <= 0f) return null

        val fill = shape(radius, style.backgroundGradient, parseColor(color, Color.TRANSPARENT))
        val borderGradient = style.borderGradient
        if (!hasBorder) return fill
        if (borderGradient == null) {
            return fill.apply { setStroke(borderWidth, parseColor(style.borderColor, Color.TRANSPARENT)) }
        }
        fill.cornerRadius = max(0f, radius - borderWidth)
        return LayerDrawable(arrayOf(shape(radius, borderGradient, Color.TRANSPARENT), fill)).apply {
            setLayerInset(1, borderWidth, borderWidth, borderWidth, borderWidth)
        }
    }

    private fun shape(radius: Float, gradient: BackgroundGradient?, color: Int) = GradientDrawable().apply {
        cornerRadius = radius
        val colors = gradient?.colors?.map { parseColor(it, Color.TRANSPARENT) }.orEmpty()
        when {
            colors.size > 1 -> {
                orientation = orientationOf(gradient?.angle)
                setColors(colors.toIntArray())
            }
            colors.size == 1 -> setColor(colors.first())
            else -> setColor(color)
        }
    }

    companion object {
        private const val CLICK_DEBOUNCE_MS = 500L

        /** GradientDrawable's angles: 0 left to right, 90 bottom to top; none is top to bottom. */
        private fun orientationOf(angle: Float?): GradientDrawable.Orientation {
            val step = ((((angle ?: 270f) % 360f + 360f) % 360f) / 45f).roundToInt() % 8
            return arrayOf(
                GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.BL_TR,
                GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.BR_TL,
                GradientDrawable.Orientation.RIGHT_LEFT, GradientDrawable.Orientation.TR_BL,
                GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.TL_BR
            )[step]
        }

        private fun horizontalGravity(align: String?) = when (align) {
            "left", "leading", "start" -> Gravity.START
            "right", "trailing", "end" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }

        private fun verticalGravity(align: String?) = when (align) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
    }
}
