/*
 * Shows a carousel's child components as horizontally snapping pages in a RecyclerView, with an
 * optional page indicator, wrap-around padding and timed auto-rotation. setup builds the pager and
 * Adapter, then a posted block fills the adapter list and lays out the pager and indicator through
 * drawViewPager. Every Holder.bind reports its child view through onChildCreated, which collects
 * children and schedules the first selection. When scrolling settles, a listener maps the snapped
 * position to a real index and updates the indicator, child visibility, event properties and
 * selected plan and presentation. selectedPlan and selectedPresentation work the other way,
 * scrolling to the page that matches an id.
 */
package io.fenteno.views.template.containers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYFrameLayout
import io.fenteno.views.template.views.PagerIndicator
import io.fenteno.views.template.views.FentenoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CarouselView(
    override val context: Context,
    override val component: Carousel
) : ContainerView<Carousel>(context, component) {

    override val view = PLYFrameLayout(context)
    /**
     * Adapter position last handled by the scroll listener; -1 means nothing was handled yet, so
     * the first settled scroll is always processed.
     */
    private var lastPosition: Int = -1
    /**
     * Assigned in setup; every method that touches the pager must run after it.
     */
    internal lateinit var viewPager: RecyclerView
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    /**
     * Assigned in setup; adapterPosition reads its list, so calling it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter : Adapter
    /**
     * First assigned in drawViewPager, which runs inside the block posted by setup, not during
     * setup itself.
     */
    internal lateinit var pagerIndicator: PagerIndicator
    /**
     * Set by the rotation loop before it scrolls and cleared by the scroll listener once scrolling
     * settles, so automatic advances emit no CarouselSlideSwiped event.
     */
    internal var isAutomaticRotation = false
    private var rotationJob: Job? = null
    /**
     * Component chosen by the latest applySelectionOfChild; it lets selectedPlan and
     * selectedPresentation skip needless scrolls and lets the listener find the child to hide.
     */
    private var selectedChild: Component? = null

    /**
     * Holder.bind calls this on every bind, including rebinds of recycled holders, so the contains
     * check keeps each view in children only once. Only the very first child schedules the initial
     * selection, 200 ms later.
     */
    private fun onChildCreated(view: FentenoView<*>, component: Carousel) {
        if (children.contains(view)) {
            return
        }

        children.add(view)

        if (children.size == 1) {
            launch {
                delay(200)
                applySelectionOfChild(component)
            }
        }
    }

    /**
     * Reads the indicator's current item as an index into the real components, not the padded
     * adapter list. It passes the first presentation vendor id and the first plan vendor id found
     * among the child's actions; an out-of-range index gives a null child and null ids.
     */
    internal suspend fun applySelectionOfChild(component: Carousel) {
        val child = component.components().getOrNull(pagerIndicator.currentItem)
        selectedChild = child
        PLYViewController.applySelectedForPresentation(
            child,
            child?.actions()?.find { it.presentationVendorId != null }?.presentationVendorId
        )
        PLYViewController.applySelectedForPlan(
            child,
            child?.actions()?.find { it.planVendorId != null }?.planVendorId
        )
    }

    /**
     * Runs when a tile is tapped; a component not found in the list (index -1) is ignored, and a
     * found one is jumped to without animation.
     */
    private fun selectComponent(component: Component) {
        val index = this.component.components().indexOf(component)
        if (index >= 0) {
            viewPager.scrollToPosition(adapterPosition(index))
        }
    }

    /** With wrap the adapter list is padded (see setup), so real item i sits at position i+1. */
    private fun adapterPosition(index: Int) = if (adapter.list.size > component.components().size) index + 1 else index

    /**
     * With "outside" the indicator sits 10 below the pager, whose bottom is tied to the
     * indicator's top. Any other value stretches the pager to the parent's bottom, so the
     * indicator overlays it. The constraints only take effect when drawViewPager calls applyTo.
     */
    private fun displayPagerIndicator(
        constraints: ConstraintSet
    ) {
        pagerIndicator.let {
            val pagerOutsideRecycler = component.pageControlPosition == "outside"

            if (pagerOutsideRecycler) {
                constraints.connect(it.id, ConstraintSet.TOP, viewPager.id, ConstraintSet.BOTTOM, 10.px)
                constraints.connect(viewPager.id, ConstraintSet.BOTTOM, pagerIndicator.id, ConstraintSet.TOP)
            } else {
                constraints.connect(viewPager.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }

            constraints.connect(it.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraints.connect(it.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraints.connect(it.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 10.px)
            constraints.constrainWidth(it.id, ViewGroup.LayoutParams.MATCH_PARENT)
            constraints.constrainHeight(it.id, ConstraintSet.WRAP_CONTENT)

            view.addView(it)
        }
    }

    /**
     * Clones this.view's current constraints so existing connections survive, then pins the pager
     * to the top and sides. Without a pageControl the indicator is still built but never added,
     * and the pager's bottom goes to the parent. pageCount is the real component count, excluding
     * wrap copies.
     */
    private fun drawViewPager(view: RecyclerView, carousel: Carousel) {
        val constraints = ConstraintSet()
        constraints.clone(this.view)

        constraints.connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraints.connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraints.connect(view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraints.constrainWidth(view.id, ConstraintSet.MATCH_CONSTRAINT)
        constraints.constrainHeight(view.id, ViewGroup.LayoutParams.MATCH_PARENT)

        pagerIndicator = PagerIndicator(context)
        pagerIndicator.id = View.generateViewId()
        pagerIndicator.setRecyclerView(view)
        pagerIndicator.pageCount = carousel.components().size
        pagerIndicator.snapHelper = snapHelper

        carousel.pageControl?.let {
            pagerIndicator.selectedColor = it.style().selectedColor.parseColor(Color.WHITE)
            pagerIndicator.unselectedColor = it.style().unSelectedColor.parseColor(Color.LTGRAY)

            displayPagerIndicator(constraints = constraints)
        } ?: run {
            constraints.connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }

        constraints.applyTo(this.view)
    }

    /**
     * After the base draw, applies the component's min and max bounds to the frame.
     */
    override fun draw() {
        super.draw()

        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)
    }

    /**
     * Cancels and drops the job so no rotation outlives the view.
     */
    override fun onDestroy() {
        super.onDestroy()

        rotationJob?.cancel()
        rotationJob = null
    }

    /**
     * Cancels the job but keeps the reference; a later touch release with autoplay replaces it
     * with a new job.
     */
    override fun onHidden() {
        super.onHidden()

        rotationJob?.cancel()
    }

    /**
     * Does nothing on TV or when the selected child already has an action with this plan id.
     * Otherwise every matching component issues a smooth scroll, so with several matches later
     * calls follow earlier ones. A null planId matches actions whose planVendorId is null.
     */
    fun selectedPlan(planId: String?) {
        val mode = context.getDeviceType()
        if(mode == "TV") return
        val alreadySelected = selectedChild?.actions()?.any { it.planVendorId == planId }
        if(alreadySelected == true) return

        component.components().forEachIndexed { index, component ->
            if (component.actions()?.any { it.planVendorId == planId } == true) {
                viewPager.smoothScrollToPosition(adapterPosition(index))
            }
        }
    }

    /**
     * Same flow as selectedPlan, keyed on presentation vendor ids, including the TV skip and the
     * null match.
     */
    fun selectedPresentation(presentationId: String?) {
        val mode = context.getDeviceType()
        if(mode == "TV") return
        val alreadySelected = selectedChild?.actions()?.any { it.presentationVendorId == presentationId }
        if(alreadySelected == true) return

        component.components().forEachIndexed { index, component ->
            if (component.actions()?.any { it.presentationVendorId == presentationId } == true) {
                viewPager.smoothScrollToPosition(adapterPosition(index))
            }
        }
    }

    /**
     * Replaces the shared carousel list with one entry whose slideIndex is 1-based: position 0 is
     * reported as slide 1.
     */
    private fun updateEvents(position: Int) {
        PLYEvent.carousels.clear()
        PLYEvent.carousels.add(PLYEventPropertyCarousel(
            slideIndex = position + 1,
            numberOfSlides = component.components().count(),
            autoScroll = component.autoplay == true,
            version = 1
        ))
    }

    /**
     * Coroutine in this view's scope that waits interval (5000 ms if unset) before each advance.
     * It ends when no snapped view is found, when the scope is inactive, or when the next index
     * would wrap to 0 without infinite.
     */
    private fun startRotation() = launch {
        val interval = component.interval ?: 5000L
        val wrapAround = component.infinite == true
        if (isActive) {
            delay(interval)
        } else {
            return@launch
        }
        while (true) {
            val snapView = snapHelper.findSnapView(layoutManager) ?: break
            val position = layoutManager.getPosition(snapView)
            var index = position

            // Advances one adapter position and wraps past the end: with itemCount 3, position 2
            // yields index 0.
            if (index < layoutManager.itemCount - 1) {
                index++
            } else {
                index = 0
            }

            if (!isActive || (index == 0 && !wrapAround)) {
                cancel()
                break
            }

            // The loop runs on the main thread, so it scrolls and updates the indicator directly.
            isAutomaticRotation = true
            // Jumps back to the start without animation and sets the indicator directly, instead
            // of smooth-scrolling backwards across every page.
            if (index == 0) {
                viewPager.scrollToPosition(index)
                pagerIndicator.currentItem = 0
            } else {
                viewPager.smoothScrollToPosition(index)
            }

            if (isActive) {
                delay(interval)
            } else {
                return@launch
            }
        }
    }

    /**
     * Order matters: pager, adapter and snap helper are wired first, while list filling and
     * constraints wait for the posted block. The listeners and autoplay start at once.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        viewPager = RecyclerView(context)
        viewPager.layoutManager = layoutManager
        viewPager.id = View.generateViewId()

        adapter = Adapter(component, this, childCreated = {
            onChildCreated(it, component)
        }, childClicked = {
            selectComponent(it)
        })

        snapHelper.attachToRecyclerView(viewPager)
        viewPager.adapter = adapter

        // Caches one off-screen view per component, so tiles are less often rebound and rebuilt.
        viewPager.setItemViewCacheSize(component.components().size)

        view.addView(viewPager)

        view.layoutParams = ViewGroup.LayoutParams(
            view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT),
            view.computeHeight(component.style().height, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        // A null infinite is treated as false.
        val shouldWrap = component.infinite ?: false

        // Posted so that view.width, used as containerWidth for tile widths, is read after setup
        // returns rather than during it.
        view.post {
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            if(component.spaceBetweenTiles != null) {
                viewPager.clipChildren = false  // No clipping the left and right items
                viewPager.clipToPadding = false

                adapter.space = component.spaceBetweenTiles
            }

            adapter.containerWidth = view.width
            adapter.list.clear()
            adapter.list.addAll(component.components())

            // Pads both ends for wrap-around: components [A,B,C] become [C,A,B,C,A], and scrolling
            // to 1 shows the real A first. A single component is never padded.
            if (shouldWrap && component.components().count() > 1) {
                adapter.list.add(0, component.components().last())
                adapter.list.add(component.components().first())

                viewPager.scrollToPosition(1)
            }

            adapter.notifyDataSetChanged()

            drawViewPager(viewPager, component)
        }

        // Records slide 1 before any scroll happens.
        updateEvents(0)

        viewPager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val snapView = snapHelper.findSnapView(layoutManager) ?: return
                    val position = layoutManager.getPosition(snapView)

                    // Settling again on the same position repeats no selection or events.
                    if(position == lastPosition) {
                        return
                    }

                    // Computed before the selection changes, so it is the previously selected
                    // child's place in children plus one; 0 when none matches.
                    val index = children.indexOfFirst { it.component == selectedChild } + 1

                    if (shouldWrap) {
                        // With list [C,A,B,C,A] (lastIndex 4): position 0 jumps to 3 with
                        // indicator 2, position 4 jumps to 1 with indicator 0, and position 2 sets
                        // indicator 1.
                        if (position == 0) {
                            // copy of the last item - jump to the real last item
                            viewPager.scrollToPosition(adapter.list.lastIndex - 1)
                            pagerIndicator.currentItem = component.components().lastIndex
                        } else if (position == adapter.list.lastIndex) {
                            // copy of the first item - jump to the real first item
                            viewPager.scrollToPosition(1)
                            pagerIndicator.currentItem = 0
                        } else {
                            pagerIndicator.currentItem = position - 1
                        }
                    }

                    // notify the hidden and the shown views
                    children.firstOrNull { it.component == selectedChild }?.onHidden()
                    // Hides the child that was selected and shows the one at the indicator's index
                    // in children.
                    children.getOrNull(pagerIndicator.currentItem)?.onDisplayed()

                    // applySelectionOfChild suspends, so it runs in a coroutine and updates
                    // selectedChild afterwards.
                    launch {
                        applySelectionOfChild(component)
                    }

                    updateEvents(pagerIndicator.currentItem)

                    // Only user-driven scrolls emit a swipe event; the flag is then reset for the
                    // next scroll.
                    if(!isAutomaticRotation) {
                        PLYEventManager.newEvent(
                            PLYEvent.CarouselSlideSwiped(
                                slideIndex = index
                            )
                        )
                    }
                    isAutomaticRotation = false

                    lastPosition = position
                }
            }
        })

        // Returns false so the RecyclerView still handles the touch; on finger release, autoplay
        // restarts with a fresh full interval.
        viewPager.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if(component.autoplay == true) {
                    rotationJob?.cancel()
                    rotationJob = startRotation()
                }
            }
            false
        }

        if (component.autoplay == true) {
            rotationJob = startRotation()
        }
    }

    /**
     * The list starts empty and is filled in the posted block; containerWidth and space are set
     * before notifyDataSetChanged because bind reads them.
     */
    class Adapter(
        private val carousel: Carousel,
        private val scope: CoroutineScope,
        val list: MutableList<Component> = mutableListOf(),
        private val childCreated: (FentenoView<*>) -> Unit,
        private val childClicked: (Component) -> Unit
    ) : RecyclerView.Adapter<Holder>() {

        var containerWidth: Int = 0
        var space: Int = 0

        override fun getItemCount(): Int {
            return list.count()
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // isLast gives only the final tile an end margin.
            holder.bind(list[position], position == list.lastIndex, containerWidth, space, scope, childCreated, childClicked)
        }

        /**
         * Each holder wraps a bare FrameLayout; its content is built in bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val frameLayout = FrameLayout(parent.context)
            return Holder(frameLayout, carousel)
        }
    }

    class Holder(
        private val frameLayout: FrameLayout,
        private val carousel: Carousel
    ) : RecyclerView.ViewHolder(frameLayout) {

        /**
         * Builds a fresh child view on every bind through getComponentView, falling back to an
         * empty LabelView when it returns null.
         */
        fun bind(component: Component, isLast: Boolean, containerWidth: Int, space: Int, scope: CoroutineScope, childCreated: (FentenoView<*>) -> Unit, childClicked: (Component) -> Unit) {
            val context = frameLayout.context
            val componentView = getComponentView(frameLayout, component) ?: LabelView(context, Label())

            val view = componentView.componentView

            // A tileWidth that computes to 0 or less is added to containerWidth: with
            // containerWidth 1080, -100 gives 980 and 0 gives 1080. Without tileWidth the
            // component's own width is used, defaulting to MATCH_PARENT.
            val width = carousel.tileWidth?.let {
                val width = view.computeWidth(it)
                if (width <= 0) {
                    containerWidth + width
                } else {
                    width
                }
            } ?: view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT)

            val height  = view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)

            val params = RecyclerView.LayoutParams(
                width,
                height
            )
            // Every tile gets a start gap and only the last an end gap, so all gaps are equal.
            params.marginStart = space.px
            params.marginEnd = if (isLast) space.px else 0

            frameLayout.layoutParams = params

            // A recycled holder drops its previous child before adding the new one.
            frameLayout.removeAllViews()
            frameLayout.addView(view)

            childCreated(componentView)

            val lp = FrameLayout.LayoutParams(width, view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT))
            view.layoutParams = lp

            // Only these child types are set up; any other view is added without setup.
            when (componentView) {
                is StackView -> componentView.setup(frameLayout)
                is FrameView -> componentView.setup(frameLayout)
                is LabelView -> componentView.setup(frameLayout)
                is ImageView -> componentView.setup(frameLayout)
                is LottieView -> componentView.setup(frameLayout)
                is VideoView -> componentView.setup(frameLayout)
            }

            // On TV, tiles with actions become focusable unless focusable is false, and their
            // parent stops clipping to padding.
            if (context.getDeviceType() == "TV" && component.actions().isNotEmpty() && component.focusable  != false) {
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                (view.parent as? ViewGroup)?.clipToPadding = false
                // Gaining focus scales the tile to 1.05 with elevation 8 unless it is fully
                // transparent; losing focus restores both.
                view.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && component.style().alpha != 0f) {
                        view.animate().scaleX(1.05f).scaleY(1.05f).start()
                        view.elevation = 8.px.toFloat()
                    } else {
                        view.animate().scaleX(1.0f).scaleY(1.0f).start()
                        view.elevation = 0f
                    }

                    // Only gaining focus starts the component's actions.
                    if (hasFocus) scope.launch {
                        component.actions().forEach {
                            componentView.startAction(it)
                        }
                    }
                }
            }

            // A fully transparent tile only resets to the normal state. Any other tile runs all
            // its actions and scrolls to itself through childClicked.
            if (component.actions().isNotEmpty()) {
                view.setOnClickListener {
                    if (component.style().alpha == 0F) {
                        componentView.updateState(ComponentState.normal)
                    } else {
                        scope.launch {
                            component.actions().forEach {
                                componentView.startAction(it)
                            }
                        }

                        childClicked(component)
                    }
                }
            }
        }
    }
}
