/*
 * Taps through paywall templates under Robolectric and checks what each action type leads to: the
 * view closing or staying, result and close callbacks, started intents, recorded events, and the
 * action interceptor's say over them. Templates are built inline by tpl from labels that l writes,
 * or loaded by id through showById. started() takes the next intent the application saw, and
 * activity() runs PLYActivity from it so that paywallIn can wait for its template to load.
 */
package io.fenteno

import android.content.Intent
import android.util.Log
import android.view.View
import android.webkit.WebView
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYEventProperties
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult.CANCELLED
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.template.PLYTemplateView
import io.fenteno.views.template.PLYViewController
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ActionsTest : PaywallTestBase() {
    /**
     * The on_tap type is the raw [action] text, so callers append further keys after the quoted
     * type, as in "navigate","url":"…".
     */
    private fun l(text: String, action: String) = """{"type":"label","text":"$text","on_tap":{"type":$action}}"""
    /**
     * [head] is spliced in before root and must end with a comma; the components go into a vstack
     * root.
     */
    private fun tpl(vararg c: String, head: String = "") =
        showLoaded("""{"vendor_id":"t",$head"root":{"type":"vstack","components":[${c.joinToString(",")}]}}""").also { settle() }
    /**
     * nextStartedActivity removes the intent it returns, so each call sees a newer one, and null
     * once none is left.
     */
    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    private fun props(i: Intent?) = i!!.getParcelableExtra<PLYActivity.Properties>("properties")!!
    private fun activity(i: Intent?) = Robolectric.buildActivity(PLYActivity::class.java, i).setup().get()
    /**
     * Takes the first PLYTemplateView in the activity's view tree and waits for isLoaded before
     * settling, so that later taps find laid-out labels.
     */
    private fun paywallIn(a: PLYActivity) = tree(a.window.decorView).filterIsInstance<PLYTemplateView>().first().also { v -> waitUntil { v.isLoaded }; settle() }

    @Test
    fun closeActionRemovesTheViewWithCancelledResult() {
        val v = showById("premium_offer")
        val results = mutableListOf<Any>()
        v.callbackResultHandler = { r, p -> results.add(r to p) }
        tap(v, "Not now")
        assertNull(v.parent)
        assertEquals(listOf(CANCELLED to null), results)
        assertTrue(events.last() is PLYEvent.PresentationClosed)
    }

    @Test
    fun closeButtonFinishesPLYActivityAndCloseAllCallsTheCloseCallback() {
        val results = mutableListOf<Any>()
        PLYViewController.defaultCallbackResultHandler = { r, p -> results.add(r to p) }
        val a = activity(PLYActivity.newIntent(RuntimeEnvironment.getApplication(), PLYActivity.Properties("premium_offer")))
        paywallIn(a).findViewById<View>(R.id.buttonCloseTemplate).performClick()
        settle()
        assertTrue(a.isFinishing)
        assertEquals(listOf(CANCELLED to null), results)
        var closed = 0
        // close_all on a template that PLYActivity does not host goes to callbackPaywallClose,
        // once per tap, and the view stays attached.
        val v = tpl(l("All", "\"close_all\""))
        v.callbackPaywallClose = { closed++ }
        tap(v, "All")
        assertEquals(1, closed)
        assertTrue(v.isAttachedToWindow)
    }

    @Test
    fun loginRefreshesOnlyOnceTheUserIsLoggedIn() {
        val v = tpl(l("Log in", "\"login\""))
        val before = label(v, "Log in")
        tap(v, "Log in")
        // An anonymous user's login only logs an error that mentions "anonymous" and keeps the
        // same label view; after userLogin the same tap rebuilds it.
        assertSame(before, label(v, "Log in"))
        assertTrue(ShadowLog.getLogsForTag("Fenteno").any { it.type == Log.ERROR && "anonymous" in it.msg })
        Fenteno.userLogin("user_android")
        tap(v, "Log in")
        assertNotSame(before, label(v, "Log in"))
    }

    @Test
    fun navigateAndPromoCodeStartTheirIntents() {
        val nav = { u: String -> "\"navigate\",\"url\":\"$u\"" }
        val v = tpl(l("Web", nav("https://example.com/terms")), l("Pdf", nav("https://example.com/terms.pdf")),
            l("App", nav("myapp://offers")), l("Promo", "\"promo_code\""))
        tap(v, "Web")
        val web = started()!!
        assertEquals(PLYWebViewActivity::class.java.name, web.component?.className)
        assertEquals("https://example.com/terms", web.getStringExtra("url"))
        assertTrue(tree(Robolectric.buildActivity(PLYWebViewActivity::class.java, web).setup().get().window.decorView).any { it is WebView })
        tap(v, "Pdf")
        // A url ending in .pdf opens through ACTION_VIEW with the pdf type instead of
        // PLYWebViewActivity, and a custom scheme opens through ACTION_VIEW on its URI.
        started()!!.let { assertEquals(Intent.ACTION_VIEW to "application/pdf", it.action to it.type) }
        tap(v, "App")
        started()!!.let { assertEquals(Intent.ACTION_VIEW to "myapp://offers", it.action to it.dataString) }
        tap(v, "Promo")
        assertEquals("https://store.example.com/redeem", started()!!.dataString)
    }

    @Test
    fun openPresentationAndPlacementSendTheirEventAndStartPLYActivity() {
        val v = tpl(l("Offer", "\"open_presentation\",\"presentation_vendor_id\":\"lifetime_offer\""),
            l("Place", "\"open_placement\",\"placement_vendor_id\":\"onboarding\""))
        tap(v, "Offer")
        assertEquals("lifetime_offer", events.filterIsInstance<PLYEvent.PresentationOpened>().single().presentationVendorId)
        assertEquals(PLYActivity.Properties(presentationId = "lifetime_offer"), props(started()))
        tap(v, "Place")
        assertEquals("onboarding", events.filterIsInstance<PLYEvent.PlacementOpened>().single().placementVendorId)
        assertEquals(PLYActivity.Properties(placementId = "onboarding"), props(started()))
    }

    @Test
    fun interceptorGetsEachActionAndDecides() {
        val seen = mutableListOf<Pair<PLYPresentationInfo, PLYPresentationAction>>()
        var proceed = false
        // proceed is read at each call, so setting it to true later changes only the decisions
        // that come after.
        Fenteno.setPaywallActionsInterceptor { info, action, _, done -> seen += info to action; done(proceed) }
        val v = showById("premium_offer")
        tap(v, "Other offers")
        assertEquals(PLYPresentationAction.OPEN_PLACEMENT, seen.last().second)
        assertEquals("premium_offer", seen.last().first.presentationId)
        assertSame(v.getActivity(), seen.last().first.activity)
        assertNull(started())
        // A refused purchase sends PurchaseCancelledByApp for its plan and clears viewWithAction,
        // which startAction had set so the button could get its state back.
        tap(v, "Continue")
        assertEquals("yearly", events.filterIsInstance<PLYEvent.PurchaseCancelledByApp>().single().planVendorId)
        assertNull(PLYViewController.viewWithAction)
        proceed = true
        tap(v, "Other offers")
        assertEquals("onboarding", props(started()).placementId)
        val open = PLYPresentationActionParameters(placement = "onboarding")
        // Neither direct processAction call, with the interceptor set or with it removed, starts
        // an activity or adds a PlacementOpened beyond the one from the allowed tap.
        PLYViewController.processAction(PLYPresentationAction.OPEN_PLACEMENT, open, required = true)
        Fenteno.setPaywallActionsInterceptor(null)
        PLYViewController.processAction(PLYPresentationAction.OPEN_PLACEMENT, open, required = true)
        settle()
        assertNull(started())
        assertEquals(1, events.count { it is PLYEvent.PlacementOpened })
    }

    @Test
    fun eventsCarryTheContextOfThePaywallShown() {
        val v = tpl("""{"type":"carousel","components":[{"type":"label","text":"A"},{"type":"label","text":"B"}]}""",
            """{"type":"label","text":"{{PLAN_NAME}}","plan_vendor_id":"monthly"}""",
            """{"type":"label","text":"{{PLAN_NAME}}","plan_vendor_id":"yearly"}""",
            l("More", "\"open_presentation\",\"presentation_vendor_id\":\"lifetime_offer\""),
            head = "\"default_plan_vendor_id\":\"yearly\",")
        tap(v, "More")
        // plans lists the labels' plan_vendor_id values in order, and selectedPlan comes from
        // default_plan_vendor_id in the head.
        assertEquals(PLYEventProperties("t", plans = listOf("monthly", "yearly"), selectedPlan = "yearly",
            carousels = listOf(PLYEventPropertyCarousel(1, 2, false, 1))), events.last().properties)
    }

    @Test
    fun paywallOpenedOnTopHandlesItsOwnActionsAndGivesTheOneBelowItsStateBack() {
        val a = tpl(l("Monthly", "\"select_plan\",\"plan_vendor_id\":\"monthly\""),
            l("Other", "\"open_presentation\",\"presentation_vendor_id\":\"lifetime_offer\""),
            head = "\"placement_vendor_id\":\"home\",\"default_plan_vendor_id\":\"yearly\",")
        // Selecting monthly first lets the last assertion show that the paywall below keeps its
        // own selection, not the default yearly.
        tap(a, "Monthly")
        tap(a, "Other")
        val top = activity(started())
        val b = paywallIn(top)
        // The paywall on top reports its own vendor id, together with the placement of the paywall
        // that opened it.
        assertEquals("lifetime_offer" to "home", events.last { it is PLYEvent.PresentationViewed }.properties!!
            .let { it.presentationVendorId to it.placementVendorId })
        // Here the built-in close button is hidden, so the test closes b through its Close label.
        assertEquals(View.GONE, b.findViewById<View>(R.id.buttonCloseTemplate).visibility)
        tap(b, "Close")
        assertTrue(top.isFinishing)
        assertEquals("lifetime_offer", events.last().properties?.presentationVendorId)
        // Once the top activity is finishing, the first paywall is current again, with its
        // presentation and the monthly plan chosen before.
        assertTrue(a.isAttachedToWindow)
        assertEquals("t", PLYPresentationManager.currentPresentation?.vendorId)
        assertEquals("t" to "monthly", PLYViewController.current!!.let { it.presentation.vendorId to it.selectedPlanId })
    }
}
