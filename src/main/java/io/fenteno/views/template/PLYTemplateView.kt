/*
 * Shows a remote paywall presentation inside a FrameLayout and turns model states into navigation,
 * dialogs and purchases. On creation the view inflates its layout, checks configuration, picks a
 * cached presentation or fetches one, and hands it to display, which builds the component tree
 * while a spinner covers the content. onLoaded runs once per refresh, either from a Loaded state
 * or from a 700 ms fallback; it applies default selections, reveals the content, and fires the
 * viewed event and loaded callback. While attached, the view collects the model's state flow and
 * routes each state through onStateChanged. On detach, onViewDestroyed reports the close, delivers
 * the purchase result when no other presentation is listed, and restarts the session of the next
 * listed one.
 */
package io.fenteno.views.template

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.fenteno.R
import io.fenteno.common.getActivity
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.common.openPDFUrl
import io.fenteno.common.plyString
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
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.getComponentView
import io.fenteno.views.getCurrentDate
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.containers.ContainerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The arguments bundle supplies the keys "displayMode", "template", "properties",
 * "backgroundColor" and "progressColor". The view registers itself as a lifecycle observer of a
 * LifecycleOwner context and serves as its own coroutine scope.
 */
class PLYTemplateView(
    context: Context,
    private val arguments: Bundle? = null,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), DefaultLifecycleObserver, CoroutineScope {

    /**
     * When set, close() calls this instead of removing the view from its parent. If it is still
     * null when a refresh starts, refreshPresentation fills it from the loaded presentation
     * properties.
     */
    var callbackPaywallClose: (() -> Unit)? = null
    /**
     * Called with true on the first load, or with false on LoadFailure, and then cleared, so each
     * assigned callback fires at most once.
     */
    var callbackPaywallLoaded: ((Boolean) -> Unit)? = null
    /**
     * Only called from onViewDestroyed, and only when this is the root view; it takes precedence
     * over PLYViewController.defaultCallbackResultHandler.
     */
    var callbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /**
     * Lazy, so the lookup runs only after init has inflated the layout that contains the progress
     * bar.
     */
    private val contentLoadingProgress by lazy {
        findViewById<ProgressBar>(R.id.contentLoadingProgress)
    }

    /**
     * Filled by onCreate when the lifecycle owner is an Activity. getActivity prefers it to a
     * lookup through the context, and both detach and onDestroy clear it.
     */
    private var lifecycleActivity: Activity? = null

    /**
     * Makes onViewDestroyed run its body once, even though both onPause and onDetachedFromWindow
     * can reach it.
     */
    private var closed = false
    private val model = PLYTemplateViewModel(context)
    /**
     * Set once a presentation has been resolved and handed to display.
     */
    var isReady = false
    /**
     * Becomes true after the first onLoaded and stays true, so later refreshes neither resend
     * PresentationViewed nor call the loaded callback again.
     */
    var isLoaded = false

    /**
     * Reset at the start of every refresh and set by onLoaded. display returns early while it is
     * true, and the 700 ms fallback checks it too.
     */
    private var viewLoaded = false

    /**
     * As a SupervisorJob, a failed child coroutine does not cancel its siblings.
     * onDetachedFromWindow cancels it, which stops state collection and any pending fallback
     * timers.
     */
    private var job: Job = SupervisorJob()

    /**
     * Used only to log how many milliseconds each loading stage takes after construction.
     */
    private var launchedTimeMs: Long = 0

    /**
     * Every launch in this class starts on the main thread unless it names another dispatcher, so
     * those blocks can touch views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Opens a different presentation by id in a new PLYActivity. On TV it first makes this view
     * unfocusable and blocks focus to its descendants, so the remote drives the new screen;
     * restoreState reverses this. It also marks the current controller hidden and resets the store
     * state.
     */
    private fun openPresentation(id: String) {
        if (!this.isAttachedToWindow) return
        if (context.isTV()) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        PLYViewController.current?.onHidden()

        PLYStoreManager.updateState(State.Empty)

        // valueOf throws IllegalArgumentException when the bundle string is not an enum constant
        // name. DEFAULT is used only when the key is missing.
        val displayModeBundle = arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name
        val displayMode = PLYPresentationDisplayMode.valueOf(displayModeBundle)
        // The current presentation's background and close colors go to the new activity, so its
        // first frame can match this one.
        val background = PLYViewController.current?.presentation?.backgroundColor
        val closeColor = PLYViewController.current?.presentation?.closeButtonColor

        val intent = PLYActivity.newIntent(
            context,
            PLYActivity.Properties(
                presentationId = id,
                displayMode = displayMode,
                background = background,
                closeColor = closeColor,
            )
        )

        this.launchIntent(intent)
    }

    /**
     * Works like openPresentation, except that the target is identified as a placement id rather
     * than a presentation id.
     */
    private fun openPlacement(id: String) {
        if (!this.isAttachedToWindow) return
        if (context.isTV()) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        PLYViewController.current?.onHidden()
        PLYStoreManager.updateState(State.Empty)

        val displayModeBundle = arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name
        val displayMode = PLYPresentationDisplayMode.valueOf(displayModeBundle)
        val background = PLYViewController.current?.presentation?.backgroundColor
        val closeColor = PLYViewController.current?.presentation?.closeButtonColor

        val intent = PLYActivity.newIntent(
            context,
            PLYActivity.Properties(
                placementId = id,
                displayMode = displayMode,
                background = background,
                closeColor = closeColor
            )
        )
        this.launchIntent(intent)
    }

    /**
     * Asks the user to confirm a plan change across stores; storeName is passed to String.format
     * with the localized content string. Continue records planToBuy before starting the purchase,
     * so onViewDestroyed can report which plan was bought. Cancel calls the caller's cancelled
     * block. Without a host activity nothing is shown.
     */
    private fun confirmPurchase(storeName: String, plan: PLYPlan, cancelled: (() -> Unit)?) {
        val activity = this.getActivity() ?: return
        AlertDialog.Builder(activity)
            .setTitle(plyString(context, R.string.ply_modal_change_plan_different_store_title))
            .setMessage(
                String.format(
                    plyString(context, R.string.ply_modal_change_plan_different_store_content),
                    storeName
                )
            )
            .setPositiveButton(plyString(context, R.string.ply_modal_change_plan_different_store_continue_button)) { dialog, _ ->
                if (!activity.isFinishing) {
                    // Has to be set before purchase, because the result handler reads planToBuy
                    // together with purchaseResult.
                    PLYViewController.planToBuy = plan
                    PLYManager.purchase(activity, plan)
                } else {
                    PLYLogger.e("No activity found as host of Fenteno paywall view")
                }
                dialog.dismiss()
            }
            .setNegativeButton(plyString(context, R.string.ply_modal_change_plan_different_store_cancel_button)) { dialog, _ ->
                cancelled?.invoke()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Resets viewLoaded and shows the spinner, then resolves a presentation. It uses the cached
     * one if given, otherwise it fetches through the model with the "template" argument. If
     * nothing is found it returns early, so the spinner stays up and isReady stays false.
     * Otherwise it registers the plans, starts the session, stores the presentation in the model
     * and calls display.
     */
    private suspend fun refreshPresentation(cachedPresentation: PLYInternalPresentation?) {
        viewLoaded = false

        PLYLogger.internalLog("Refresh started in ${System.currentTimeMillis() - launchedTimeMs}")

        if (this.isAttachedToWindow) {
            findViewById<FrameLayout>(R.id.content).visibility = View.INVISIBLE
            contentLoadingProgress.visibility = View.VISIBLE
        }

        // The Elvis operator keeps callbacks the host already assigned; values from the loaded
        // properties only fill callbacks that are still null.
        this.callbackPaywallClose = this.callbackPaywallClose ?: PLYPresentationManager.propertiesLoaded?.onClose
        this.callbackPaywallLoaded = this.callbackPaywallLoaded ?: PLYPresentationManager.propertiesLoaded?.onLoaded
        this.callbackResultHandler = this.callbackResultHandler ?: PLYPresentationManager.propertiesLoaded?.resultHandler

        val displayModeBundle = arguments?.getString("displayMode")
            ?: PLYPresentationDisplayMode.DEFAULT.name

        val presentation = cachedPresentation ?: model.getPresentation(
            this.arguments?.getString("template"),
            PLYPresentationDisplayMode.valueOf(displayModeBundle)
        )

        presentation ?: return

        // Every plan of the presentation is registered with PLYEvent before the session starts, so
        // events raised during the session can refer to those plans.
        PLYPresentationManager.fetchAllPlans(presentation).forEach { PLYEvent.addPlan(it) }

        // Clears the companion-level state shared by all instances, so a later attach or onPause
        // no longer uses the previous values.
        savedState = null

        PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(presentation))

        model.presentation = presentation
        // Kept in the model so onViewDestroyed can call its onDestroy.
        model.properties = PresentationProperties(presentation)

        // copy keeps the other view properties and only replaces presentationId with the
        // presentation's vendorId. Defaults are created first when no properties were passed.
        this.model.viewProperties = (this.model.viewProperties ?: PLYPresentationViewProperties()).copy(
            presentationId = presentation.vendorId
        )

        isReady = true
        // display launches its own coroutine, so this call returns before the component tree is
        // built.
        display(presentation)
    }

    /**
     * Returns the launched Job. It does nothing when the view is detached or already loaded, which
     * keeps a display from onAttachedToWindow and one from a refresh from both building after the
     * load has finished.
     */
    private fun display(presentation: PLYInternalPresentation) = launch {
        if (!isAttachedToWindow || viewLoaded) return@launch

        PLYLogger.internalLog("Display called in ${System.currentTimeMillis() - launchedTimeMs}")

        val content = findViewById<FrameLayout>(R.id.content)
        // Both the outer view and the content frame get the presentation background; white is
        // passed to parseColor as the fallback color.
        this@PLYTemplateView.setBackgroundColor(parseColor(presentation.backgroundColor, Color.WHITE))
        content.setBackgroundColor(parseColor(presentation.backgroundColor, Color.WHITE))
        // Removing the old tree lets a refresh replace the previous presentation instead of
        // stacking on top of it.
        content.removeAllViews()
        presentation.root?.let {
            val componentView = getComponentView(content, it)
            componentView?.setup(content)
            componentView?.componentView?.let {
                it.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Container components are registered with PLYViewController, so its
                // controller-wide operations can reach them.
                if (componentView is ContainerView)
                    PLYViewController.addContainer(componentView)
                content.addView(it)
                // Fallback: if no Loaded state arrives within 700 ms, the view marks itself loaded
                // so the spinner does not stay up. onLoaded's viewLoaded guard makes this a no-op
                // once the real signal has come. Both run on the main thread, so they never both see
                // viewLoaded false.
                launch {
                    // Marks the view as loaded after a delay if nothing else did
                    delay(700)
                    if (!viewLoaded) this@PLYTemplateView.onLoaded()
                }
            }
        }

        // Only logs a warning; display goes on either way.
        if (Fenteno.isAnonymous() && PLYViewController.paywallActionHandler == null) {
            PLYLogger.w("Your app is showing paywalls to anonymous users but doesn't listen to Login tapped button event. You shall use `Fenteno.setPaywallActionsInterceptor() to listen to that event and display your login view or identify your user using `Fenteno.userLogin()`")
        }

        // When no store products are cached, products are requested once more. If some exist
        // afterwards, labels are refreshed with their data; otherwise StoreProductFetchFailed is
        // emitted.
        if (!PLYProductsManager.hasStoreProducts()) {
            PLYLogger.w("Trying again to retrieve ${PLYStoreManager.storeType} products to purchase")
            Fenteno.allProducts()
            if (PLYProductsManager.hasStoreProducts()) {
                PLYViewController.updateAllLabels()
            } else {
                PLYLogger.w("No products were found in ${PLYStoreManager.storeType} to purchase")
                PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(null))
            }
        }

        if (context.getDeviceType() == "TV") {
            PLYViewController.setupFocus()
        }

    }

    /**
     * Finishes a load and is idempotent through viewLoaded. It marks the view loaded, applies size
     * constraints, applies default selections off the main thread, then returns to the main thread
     * to hide the spinner and show the content. It also sets up the close button and, on the first
     * load only, reports the view.
     */
    private fun onLoaded() {
        if (viewLoaded) return

        PLYLogger.internalLog("onLoaded called in ${System.currentTimeMillis() - launchedTimeMs}")

        // Set only when still null, so a session that already has a display time keeps it.
        if (PLYSessionManager.displayedStartedAt == null) {
            PLYSessionManager.displayedStartedAt = getCurrentDate()
        }

        viewLoaded = true
        launch {
            PLYViewController.applyDimensionsConstraints()

            // Default presentation and plan selections are applied on Dispatchers.Default after a
            // 50 ms delay. The content stays invisible until they finish and the inner withContext
            // switches back to Main.
            launch(Dispatchers.Default) {
                delay(50)
                PLYViewController.applySelectedForPresentation(
                    component = null,
                    presentationVendorId = PLYViewController.current?.presentation?.defaultPresentationVendorId
                )
                PLYViewController.applySelectedForPlan(
                    component = null,
                    planVendorId = PLYViewController.current?.presentation?.defaultPlanVendorId
                )

                PLYLogger.internalLog("Finished apply selected in ${System.currentTimeMillis() - launchedTimeMs}")

                withContext(Dispatchers.Main) {
                    PLYViewController.current?.onDisplayed()

                    contentLoadingProgress.visibility = GONE
                    findViewById<FrameLayout>(R.id.content).visibility = VISIBLE
                    // Again once shown: focus given before the first layout is lost by a label not yet filled.
                    if (context.isTV()) PLYViewController.setupFocus()

                    PLYLogger.internalLog("View visible in ${System.currentTimeMillis() - launchedTimeMs}")
                }
            }

            // Asks for a new insets dispatch; the close button listener installed below then
            // places the button relative to the current system bars.
            ViewCompat.requestApplyInsets(this@PLYTemplateView)

            val buttonCloseTemplate = findViewById<ImageView>(R.id.buttonCloseTemplate)
            // The button is shown only when displayCloseButton allows it, and it is tinted with
            // the presentation's close color, or black as the fallback.
            buttonCloseTemplate?.visibility = if (this@PLYTemplateView.displayCloseButton()) VISIBLE else GONE
            buttonCloseTemplate?.imageTintList = ColorStateList.valueOf(
                parseColor(PLYViewController.current?.presentation?.closeButtonColor, Color.BLACK)
            )
            // The button is pushed away from the top and right system bars. For example, with a
            // top inset of 80 px and px(4) returning 12, topMargin becomes 92. The insets are
            // returned unchanged so other views still receive them.
            buttonCloseTemplate?.setOnApplyWindowInsetsListener { _, insets ->
                val margin = insets.systemWindowInsetTop
                val marginRight = insets.systemWindowInsetRight
                val layoutParams = buttonCloseTemplate.layoutParams as FrameLayout.LayoutParams
                layoutParams.topMargin = margin + px(4)
                layoutParams.rightMargin = marginRight + px(4)
                buttonCloseTemplate.layoutParams = layoutParams

                insets
            }
            buttonCloseTemplate?.setOnClickListener {
                PLYViewController.close()
            }

            // isLoaded is still false only on the first pass, so PresentationViewed, which carries
            // the network request duration, is sent once per view.
            if (!isLoaded) {
                PLYEventManager.newEvent(
                    PLYEvent.PresentationViewed(
                        PLYPresentationManager.networkRequestDuration
                    )
                )

                this@PLYTemplateView.callbackPaywallLoaded?.let {
                    it.invoke(true)
                    this@PLYTemplateView.callbackPaywallLoaded = null
                }
            }

            isLoaded = true

            PLYLogger.internalLog("View loaded in ${System.currentTimeMillis() - launchedTimeMs}")
        }
    }

    /**
     * Only acts while the view is attached and visible. If Fenteno.uiListener is set, the progress
     * is hidden and the alert is handed to the listener. Otherwise a dialog is built from string
     * keys, and contentMessage takes precedence over contentKey. The action block runs only if the
     * view is still attached and visible when the button is tapped.
     */
    private fun displayAlert(alert: PLYAlertMessage, block: (() -> Unit)?) {
        if (isAttachedToWindow && this@PLYTemplateView.visibility == VISIBLE) {
            if (Fenteno.uiListener != null) {
                model.hideProgress()
                Fenteno.uiListener?.onAlert(alert)
            } else {
                val title = plyString(context, alert.titleKey)
                val message = alert.contentMessage ?: plyString(context, alert.contentKey)
                val positiveButton = plyString(context, alert.buttonKey)

                displayMessage(title, message, positiveButton) {
                    if (isAttachedToWindow && this@PLYTemplateView.visibility == VISIBLE) {
                        block?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Runs once because of closed. It emits PresentationClosed, resets the store state and
     * destroys the presentation properties. When no other presentation is listed, it delivers the
     * result and closes the session. Otherwise it restarts the session of the first listed
     * presentation and restores its state.
     */
    private fun onViewDestroyed() {
        if (closed) return
        closed = true

        PLYEventManager.newEvent(PLYEvent.PresentationClosed())

        // onDetachedFromWindow cancels job before calling this method, so work started in this
        // view's own scope would not run; GlobalScope is used instead.
        GlobalScope.launch {
            PLYStoreManager.updateState(State.Empty)
        }

        model.properties?.onDestroy()

        // This is the root view when no listeners remain. isRootView treats any exception thrown
        // by that check as root too.
        if (isRootView()) {
            // If no result was recorded, the view reports CANCELLED and clears planToBuy, so an
            // unbought plan is never reported.
            if (PLYViewController.purchaseResult == null) {
                PLYViewController.purchaseResult = PLYProductViewResult.CANCELLED
                PLYViewController.planToBuy = null
            }
            // The view's own handler is used when set; otherwise the controller default is used.
            // Nothing is called when both are null.
            val callback = callbackResultHandler ?: PLYViewController.defaultCallbackResultHandler
            PLYViewController.purchaseResult?.let { result -> callback?.invoke(result, PLYViewController.planToBuy) }

            PLYPresentationManager.sessionClosed()
            // Cleared after delivery, so the next presentation starts with no result.
            PLYViewController.purchaseResult = null
        }

        if (PLYViewController.listeners.isNotEmpty()) {
            val listener = PLYViewController.listeners.firstOrNull()
            listener?.presentation()?.let {
                PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(it))
                if (context.getDeviceType() == "TV") {
                    PLYViewController.setupFocus()
                }

                GlobalScope.launch {
                    PLYViewController.restoreState()
                }
            }
        }
    }

    /**
     * Both checks must pass. The presentation has to mark the close button as visible, and the
     * view properties must not set displayCloseButton to false. A null viewProperties or a null
     * flag counts as allowed; for example, isCloseButtonVisible true with no viewProperties shows
     * the button.
     */
    private fun displayCloseButton(): Boolean {
        return PLYViewController.current?.presentation?.isCloseButtonVisible == true && model.viewProperties?.displayCloseButton != false
    }

    /**
     * Starts collecting model states in this view's scope and shows the spinner over hidden
     * content. It applies colors from the arguments or from savedState, pads the content by the
     * bottom system inset, and shows a cached presentation right away if one matches the view
     * properties.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        launch {
            model.state.collect {
                onStateChanged(it)
            }
        }

        val content = findViewById<FrameLayout>(R.id.content)

        content.visibility = INVISIBLE
        contentLoadingProgress.visibility = VISIBLE

        (arguments?.getString("backgroundColor") ?: savedState?.backgroundColor)?.let {
            this.setBackgroundColor(parseColor(it, Color.WHITE))
        }

        // Without a progress color from the arguments or savedState, the spinner uses the
        // ply_white_tv resource color.
        val progressColor = arguments?.getString("progressColor") ?: savedState?.progressColor
        if (progressColor != null) {
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(
                parseColor(
                    progressColor,
                    Color.BLACK
                )
            )
        } else {
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(
                ResourcesCompat.getColor(
                    this.resources,
                    R.color.ply_white_tv,
                    null
                )
            )
        }

        // Bottom padding equal to the bottom system inset, with clipToPadding off, lets content
        // scroll under the navigation bar while its end stays reachable.
        content.setOnApplyWindowInsetsListener { _, insets ->
            content.setPaddingRelative(
                0,
                0,
                0,
                insets.systemWindowInsetBottom
            )
            content.clipToPadding = false

            insets
        }

        // Matches on presentation id first and placement id second, taking the most recently added
        // entry. The non-null checks stop a null id from matching a null field. If viewProperties
        // has not been set yet, nothing matches and display is left to refreshPresentation.
        val presentation = PLYPresentationManager.cachedPresentations.lastOrNull { it.vendorId != null && it.vendorId == model.viewProperties?.presentationId }
        val placement = PLYPresentationManager.cachedPresentations.lastOrNull { it.placementVendorId != null && it.placementVendorId == model.viewProperties?.placementId }

        when {
            presentation != null -> display(presentation)
            placement != null -> display(placement)
            else -> {
            }
        }
    }

    /**
     * Stops observing the lifecycle, destroys the model and cancels the scope, and only then runs
     * onViewDestroyed. That order is why onViewDestroyed uses GlobalScope.
     */
    override fun onDetachedFromWindow() {
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        this.model.destroy()
        job.cancel()
        lifecycleActivity = null

        onViewDestroyed()

        super.onDetachedFromWindow()
    }

    /**
     * Maps each state from the model's flow to one action on the main thread; Empty does nothing.
     */
    private fun onStateChanged(it: TemplateViewState) {
        when (it) {
            is TemplateViewState.OpenPresentation -> {
                openPresentation(it.id)
            }
            is TemplateViewState.OpenPlacement -> {
                openPlacement(it.id)
            }
            is TemplateViewState.RefreshPresentation -> {
                // refreshPresentation suspends, so it runs in a new coroutine and the state
                // collector keeps running.
                launch {
                    refreshPresentation(null)
                }
            }
            is TemplateViewState.DisplayAlert -> {
                displayAlert(it.message, it.action)
            }
            is TemplateViewState.ConfirmPurchase -> {
                confirmPurchase(it.storeType, it.plan, it.onCancelled)
            }
            is TemplateViewState.RestoreState -> {
                restoreState()
            }
            is TemplateViewState.LoadFailure -> {
                // Tells the host the load failed, then clears the callback so no later true or
                // false follows.
                this.callbackPaywallLoaded?.let {
                    it.invoke(false)
                    this.callbackPaywallLoaded = null
                }
            }
            is TemplateViewState.SelfClose -> {
                this.close()
            }
            is TemplateViewState.Loaded -> {
                this.onLoaded()
            }
            is TemplateViewState.OpenWebView -> {
                // On TV the URL goes to PLYTVLinkActivity, elsewhere to PLYWebViewActivity. The
                // title falls back to the URL host, then to an empty string. launchIntent catches
                // exceptions itself, so this catch only covers failures while building the intent.
                try {
                    val isTV = context.isTV()
                    val intent = if (isTV) PLYTVLinkActivity.newIntent(context, it.url, it.title ?: Uri.parse(it.url).host ?: "")
                    else PLYWebViewActivity.newIntent(context, it.url, it.title ?: Uri.parse(it.url).host ?: "")
                    this.launchIntent(intent, it.url)
                } catch (e: ActivityNotFoundException) {
                    PLYLogger.e("Unable to display ${it.url}", e)
                }
            }
            is TemplateViewState.OpenPDF -> {
                openPDFUrl(
                    context,
                    it.url
                )
            }
            is TemplateViewState.OpenExternalDeepLink -> {
                this.launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it.url)), it.url)
            }
            is TemplateViewState.OpenPromoCode -> {
                // Opens the store's promo code URL; the label is used only in the error log.
                this.launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PLYStoreManager.promoCodeUrl)), "store for promo code")
            }
            is TemplateViewState.Purchase -> {
                // The completion block hides the model's progress indicator when the purchase flow
                // ends.
                this.model.purchase(getActivity(), it.plan) { model.hideProgress() }
            }
            is TemplateViewState.Empty -> {}
        }
    }

    /**
     * Reverses the focus blocking done by openPresentation and openPlacement, taking focus back on
     * TV, and marks the current controller as displayed again.
     */
    private fun restoreState() {
        if (!this.isAttachedToWindow) return

        if (context.isTV()) {
            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            requestFocus()
        }

        PLYViewController.current?.onDisplayed()
    }

    /**
     * The Elvis operator removes the view from its parent only when callbackPaywallClose is null,
     * because invoking a set callback returns non-null Unit.
     */
    private fun close() {
        this.callbackPaywallClose?.invoke() ?: (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Starts the intent from the host activity when there is one. Otherwise it replaces the
     * intent's flags with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity
     * from a non-activity context. Any exception is logged with data as its label.
     */
    private fun launchIntent(intent: Intent, data: String? = null) {
        try {
            this.getActivity()?.let {
                it.startActivity(intent)
            } ?: run {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (exception: Exception) {
            PLYLogger.e("Unable to open $data", exception)
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through the button, which runs block
     * first. The system OK string is used when no label is given.
     */
    private fun displayMessage(title: String, message: String?, positiveButton: String?, block: (() -> Unit)?) {
        this.getActivity()?.let {
            if (isAttachedToWindow) {
                AlertDialog.Builder(it)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButton ?: plyString(context, android.R.string.ok)) { dialog, _ ->
                        block?.invoke()
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }

    /**
     * Prefers the activity captured in onCreate and otherwise looks one up through the context; it
     * can return null.
     */
    fun getActivity(): Activity? {
        return lifecycleActivity ?: getActivity(context)
    }

    companion object {
        /**
         * Shared by every instance. It serves as a fallback for the colors at attach and for the
         * presentation id at init, is cleared by every refresh, and stops onPause from tearing the
         * view down while it is non-null.
         */
        private var savedState: SavedState? = null
    }

    /**
     * Returns only the default view state; nothing of this class is added to it.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState() = super.onSaveInstanceState()

    /**
     * Registers for lifecycle callbacks, assigns a unique view id, records the start time and
     * inflates the TV or standard layout. The loading coroutine it launches is dispatched after
     * the constructor returns.
     */
    init {
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)

        id = ViewCompat.generateViewId()

        launchedTimeMs = System.currentTimeMillis()

        if (context.isTV()) inflate(context, R.layout.ply_template_tv_view, this)
        else inflate(context, R.layout.ply_template_view, this)

        this.launch {
            // When the configuration check fails, the controller closes and no presentation is
            // loaded.
            if (!model.verifyConfiguration()) {
                PLYViewController.close()
                return@launch
            }

            // The "properties" parcelable from the arguments replaces any earlier view properties;
            // it can be null.
            model.viewProperties = arguments?.getParcelable("properties")

            // The lookup id comes from cachedPresentationId or, failing that, from savedState. An
            // explicit presentationId is kept; for example, presentationId "a" with
            // cachedPresentationId "b" keeps "a" but looks up "b".
            val presentationVendorId = this@PLYTemplateView.model.viewProperties?.cachedPresentationId ?: savedState?.presentationId
            this@PLYTemplateView.model.viewProperties = this@PLYTemplateView.model.viewProperties?.copy(
                presentationId = this@PLYTemplateView.model.viewProperties?.presentationId ?: presentationVendorId
            )

            val presentation =
                PLYPresentationManager.cachedPresentations.lastOrNull { it.vendorId == presentationVendorId }

            // A null presentation from the cache makes refreshPresentation fetch one through the
            // model.
            this@PLYTemplateView.refreshPresentation(presentation)
        }

    }

    /**
     * Parcelable holder for the colors and presentation id. writeToParcel and createFromParcel
     * must keep the same field order: parent state, background color, progress color, presentation
     * id.
     */
    private class SavedState(
        private val parcelable: Parcelable?,
        val backgroundColor: String?,
        val progressColor: String?,
        val presentationId: String?,
    ) : BaseSavedState(parcelable) {

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeParcelable(parcelable, flags)
            out.writeString(backgroundColor)
            out.writeString(progressColor)
            out.writeString(presentationId)
        }

        override fun describeContents() = 0

        class Creator : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel) = SavedState(
                parcel.readParcelable(SavedState::class.java.classLoader),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
            )

            override fun newArray(size: Int) = arrayOfNulls<SavedState?>(size)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }
    }

    /**
     * Root means no presentation listeners remain; if that check throws, the view is treated as
     * root.
     */
    private fun isRootView() = try {
        PLYViewController.listeners.isEmpty()
    } catch (e: Exception) {
        true
    }

    /**
     * Captures the owner as the host activity when it is one, so getActivity does not have to
     * search the context.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        (owner as? Activity)?.let {
            lifecycleActivity = it
        }
    }

    /**
     * Marks the current controller displayed when the host starts; onStop marks it hidden.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        PLYViewController.current?.onDisplayed()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    /**
     * When the host activity is finishing and savedState is null, the teardown in
     * onDetachedFromWindow runs now. The closed flag keeps the later real detach from reporting
     * the close a second time.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        this.getActivity()?.let {
            if (it.isFinishing) {
                if (savedState == null) this.onDetachedFromWindow()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        PLYViewController.current?.onHidden()
    }

    /**
     * Drops the activity reference so this view does not keep a destroyed activity alive.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        lifecycleActivity = null
    }

}
