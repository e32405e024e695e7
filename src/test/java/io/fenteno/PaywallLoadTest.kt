/*
 * Checks how a paywall view loads its presentation: by presentation id, by placement id, or from
 * an inline template, either added to a host activity or shown through PLYActivity. The tests look
 * at the view's layout parts, the load callback, the requests the backend receives, the
 * presentation cache and PresentationViewed events. Loads that are refused must show an alert
 * whose positive button removes the view or finishes the activity. The shared state reset and
 * helpers such as show, waitUntil and settle come from PaywallTestBase.
 */
package io.fenteno

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.views.PLYActivity
import io.fenteno.views.template.PLYTemplateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaywallLoadTest : PaywallTestBase() {

    @Test
    fun layoutJoinsTheView() {
        // An empty bundle is enough for the content frame, the loading progress bar and the close
        // button to exist.
        val view = show(Bundle())
        assertNotNull(view.findViewById<FrameLayout>(R.id.content))
        assertNotNull(view.findViewById<ProgressBar>(R.id.contentLoadingProgress))
        assertNotNull(view.findViewById<ImageView>(R.id.buttonCloseTemplate))
    }

    @Test
    fun showsPresentationById() {
        val loaded = mutableListOf<Boolean>()
        val view = show(Bundle().apply {
            putParcelable("properties", PLYPresentationViewProperties(presentationId = "premium_offer"))
        })
        // The callback is set after construction, and the assertion expects it to fire exactly
        // once, with true.
        view.callbackPaywallLoaded = { loaded.add(it) }
        waitUntil { view.isLoaded }
        settle()
        assertEquals(listOf(true), loaded)
        assertTrue(texts(view).any { it.text.toString() == "Go Premium" })
        // Once loaded, the progress bar is gone and the close button is visible.
        assertEquals(View.GONE, view.findViewById<ProgressBar>(R.id.contentLoadingProgress).visibility)
        assertEquals(View.VISIBLE, view.findViewById<ImageView>(R.id.buttonCloseTemplate).visibility)
        assertTrue(events.any { it is PLYEvent.PresentationViewed })
    }

    private fun props(id: String? = null, placement: String? = null) =
        Bundle().apply { putParcelable("properties", PLYPresentationViewProperties(presentationId = id, placementId = placement)) }

    /**
     * Builds PLYActivity from its own intent, runs it through setup and returns the live activity.
     */
    private fun activity(p: PLYActivity.Properties): Activity = Robolectric.buildActivity(
        PLYActivity::class.java, PLYActivity.newIntent(RuntimeEnvironment.getApplication(), p)).setup().get()

    /**
     * The paywall is the first child of the first child of the activity's content view, so this
     * depends on the layout PLYActivity builds.
     */
    private fun paywall(a: Activity) =
        (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as PLYTemplateView

    private fun viewed() = events.filterIsInstance<PLYEvent.PresentationViewed>()

    @Test
    fun activityShowsPresentationById() {
        // Cleared first so the assertion below proves that this load set it.
        PLYPresentationManager.networkRequestDuration = null
        val view = paywall(activity(PLYActivity.Properties(presentationId = "premium_offer")))
        waitUntil { view.isLoaded }
        label(view, "Go Premium")
        // Exactly one request to the presentations endpoint means the activity fetched the
        // presentation once.
        assertEquals(listOf("GET /presentations/premium_offer"), backend.requests.filter { "/presentations/" in it })
        assertNotNull(PLYPresentationManager.networkRequestDuration)
        // The duration recorded for the request is the same one carried by the single
        // PresentationViewed event.
        assertEquals(PLYPresentationManager.networkRequestDuration, viewed().single().networkRequestDuration)
        assertEquals(listOf("premium_offer"), PLYPresentationManager.cachedPresentations.map { it.vendorId })
    }

    @Test
    fun showsPresentationByPlacement() {
        val view = show(props(placement = "onboarding"))
        waitUntil { view.isLoaded }
        label(view, "Buy once")
        // The second paywall uses the same placement through PLYActivity; it hides its close
        // button, and each load asks the backend again, leaving two cache entries for the
        // placement.
        val second = paywall(activity(PLYActivity.Properties(placementId = "onboarding")))
        waitUntil { second.isLoaded }
        label(second, "Buy once")
        assertEquals(View.GONE, second.findViewById<ImageView>(R.id.buttonCloseTemplate).visibility)
        assertEquals(2, backend.requests.count { it == "GET /placements/onboarding" })
        assertEquals(listOf("onboarding", "onboarding"), PLYPresentationManager.cachedPresentations.map { it.placementVendorId })
    }

    @Test
    fun showsTemplateWithoutApiCall() {
        // Unknown keys such as new_key and x must not stop the inline template from parsing.
        val view = showLoaded("""{"vendor_id":"local","new_key":1,"root":{"type":"vstack","components":[{"type":"label","text":"Offline","x":2}]}}""")
        label(view, "Offline")
        assertTrue(backend.requests.none { "/presentations/" in it || "/placements/" in it })
        assertNull(PLYPresentationManager.networkRequestDuration)
        assertEquals("local", viewed().single().properties?.presentationVendorId)
    }

    @Test
    fun refusesWithAlertThatCloses() {
        // Builds a paywall expected to fail, waits for a new alert, checks that its message
        // contains message and that loaded is [false], then presses the positive button and waits
        // until the view is detached.
        fun refused(message: String, args: Bundle = props("premium_offer")) {
            val loaded = mutableListOf<Boolean>()
            val before = latestAlert()
            val host = host().get()
            val view = PLYTemplateView(host, args).also { v -> v.callbackPaywallLoaded = { loaded.add(it) } }
            settle(100) // the view starts before it is attached, as in an app's onCreate
            host.container.addView(view)
            // The alert is compared with the one from before, so a dialog left over from an
            // earlier refusal is not taken for the new one.
            waitUntil { latestAlert().let { it !== before && it?.isShowing == true } }
            assertEquals(listOf(false), loaded)
            val text = latestAlert()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
            assertTrue(text, message in text)
            latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { view.parent == null }
        }
        Fenteno.apiKey = null
        refused("API Key not set")
        Fenteno.apiKey = "test-api-key"
        val store = PLYManager.storeClass
        // An unknown store class name makes configure fail to find the store; the finally block
        // restores it and reconfigures so the later checks run configured.
        PLYManager.storeClass = "x.Missing"
        try {
            PLYManager.configure() // not configured, as at first start
            refused("x.Missing not found")
        } finally {
            PLYManager.storeClass = store
            PLYManager.configure()
        }
        // None of the refusals so far sent any request to the backend.
        assertEquals(emptyList<String>(), backend.requests)
        refused("Presentation nope not found", props("nope"))
        // A template string that cannot be parsed.
        refused("Invalid presentation template", template("{"))
        val before = latestAlert()
        // Inside PLYActivity, the alert's positive button finishes the activity instead of
        // detaching a view.
        val a = activity(PLYActivity.Properties(presentationId = "nope"))
        waitUntil { latestAlert().let { it !== before && it?.isShowing == true } }
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { a.isFinishing }
    }

    @Test
    fun laterPaywallsShowOnlyTheirOwn() {
        val first = show(props("premium_offer"))
        waitUntil { first.isLoaded }
        (first.parent as ViewGroup).removeView(first)
        val second = show(props("lifetime_offer"))
        waitUntil { second.isLoaded }
        settle()
        label(second, "Buy once")
        // Each loaded paywall adds exactly one PresentationViewed event, in the order it was
        // shown.
        assertEquals(listOf("premium_offer", "lifetime_offer"), viewed().map { it.properties?.presentationVendorId })
        (second.parent as ViewGroup).removeView(second)
        val failed = show(props("nope"))
        waitUntil { latestAlert()?.isShowing == true }
        settle()
        // The failed paywall shows no text from the earlier presentations and adds no
        // PresentationViewed event.
        assertEquals(emptyList<String>(), texts(failed).map { it.text.toString() })
        assertEquals(2, viewed().size)
    }
}
