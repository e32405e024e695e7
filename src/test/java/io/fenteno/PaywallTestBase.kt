package io.fenteno

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.fenteno.billing.PLYBillingStore
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.ext.State
import io.fenteno.views.template.PLYTemplateView
import io.fenteno.views.template.PLYTemplateViewModel
import io.fenteno.views.template.PLYViewController
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub
import java.time.Duration

/**
 * Starts the backend stand-in, points the SDK at it with a valid key, and puts the SDK's shared
 * state back as a freshly started app has it, so each test starts clean.
 */
abstract class PaywallTestBase {
    lateinit var backend: BackendStub
    val events = mutableListOf<PLYEvent>()

    @Before
    fun startBackend() {
        backend = BackendStub()
        Fenteno.apiBaseUrl = backend.start()
        Fenteno.apiKey = "test-api-key"
        Fenteno.uiListener = null
        Fenteno.lottieView = null
        Fenteno.eventListener = { events.add(it) }
        // Paywalls a previous test left open stop following the purchase state and turning carousels.
        PLYViewController.listeners.filterIsInstance<PLYTemplateViewModel>().forEach { it.properties?.onDestroy(); it.destroy() }
        PLYViewController.listeners.clear()
        PLYViewController.paywallActionHandler = null
        PLYViewController.defaultCallbackResultHandler = null
        PLYViewController.purchaseResult = null
        PLYViewController.planToBuy = null
        PLYPresentationManager.cachedPresentations.clear()
        PLYPresentationManager.propertiesLoaded = null
        PLYManager.storage.vendorUserId = null
        PLYManager.storage.products = emptyList()
        PLYManager.storage.subscriptions = emptyList()
        PLYStoreManager.updateState(State.Empty)
        PLYBillingStore.reset()
        PLYEvent.reset()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper (with its clock) and lets background work go on until [done]. */
    fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Lets everything pending settle for [ms] of looper time. */
    fun settle(ms: Long = 1500) {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun host(): ActivityController<TestHostActivity> = Robolectric.buildActivity(TestHostActivity::class.java).setup()

    /** A paywall view added to a host activity, as an app adds it, with [arguments]. */
    fun show(arguments: Bundle, activity: TestHostActivity = host().get()): PLYTemplateView =
        PLYTemplateView(activity, arguments).also { activity.container.addView(it) }

    fun template(json: String) = Bundle().apply { putString("template", json) }

    /** Shows [json] as a template and waits until the view is loaded. */
    fun showLoaded(json: String): PLYTemplateView = show(template(json)).also { view -> waitUntil { view.isLoaded } }

    fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** Every text view under [view], in tree order. */
    fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun label(view: View, text: String): TextView = texts(view).first { it.text.toString() == text }

    /** [view] and every view under it, in tree order. */
    fun tree(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

    /** Shows presentation [id] from the API, waits until it is loaded and lets it settle. */
    fun showById(id: String): PLYTemplateView = show(Bundle().apply {
        putParcelable("properties", PLYPresentationViewProperties(presentationId = id))
    }).also { view -> waitUntil { view.isLoaded }; settle() }

    /** Taps the first text view under [view] whose text starts with [text], then lets it settle. */
    fun tap(view: View, text: String) {
        texts(view).first { it.text.startsWith(text) }.performClick()
        settle()
    }
}
