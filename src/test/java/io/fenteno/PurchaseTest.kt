/*
 * Exercises the purchase and restore paths started from a paywall: the checks made before buying,
 * receipt validation against the backend, the alert shown for each outcome, and the result passed
 * to callbackResultHandler. The outcomes are driven by PLYBillingStore's switches (paying, own),
 * BackendStub's receipts and refusing flag, Fenteno.userLogin, which picks a user whose
 * subscriptions the backend knows, and PLYStoreManager.updateState, which feeds states in
 * directly. The helpers wait for the latest alert, read its title or message and press a button,
 * then settle so the paywall can react before the next step.
 */
package io.fenteno

import android.text.format.DateFormat
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.fenteno.billing.PLYBillingStore
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.PLYProductViewResult.PURCHASED
import io.fenteno.ext.PLYProductViewResult.RESTORED
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.views.template.PLYTemplateView
import io.fenteno.views.template.PLYViewController
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PurchaseTest : PaywallTestBase() {
    /**
     * Each result is stored with the vendor id of the plan it concerns, in the order received.
     */
    private val results = mutableListOf<Pair<PLYProductViewResult, String?>>()
    /**
     * Loads premium_offer from the backend and attaches the recorder for results.
     */
    private fun paywall() = showById("premium_offer").also { it.callbackResultHandler = { r, p -> results.add(r to p?.vendorId) } }
    private fun alert(): AlertDialog {
        waitUntil { latestAlert()?.isShowing == true }
        return latestAlert()!!
    }
    private fun message() = alert().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun title() = alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    /**
     * Presses the positive button unless told otherwise; settling afterwards lets the dismiss
     * action run.
     */
    private fun press(button: Int = AlertDialog.BUTTON_POSITIVE) {
        alert().getButton(button).performClick()
        settle()
    }
    private fun buy(v: PLYTemplateView) = tap(v, "Continue")
    /**
     * A non-null viewWithAction means an action is still marked as in progress on a view.
     */
    private fun progressShown() = PLYViewController.viewWithAction != null

    @After
    fun fullMode() {
        Fenteno.runningMode = PLYRunningMode.Full
    }

    @Test
    fun paidPurchaseIsValidatedAndClosesWithPurchased() {
        val v = paywall()
        // Set before the tap so the store completes the purchase.
        PLYBillingStore.paying = true
        buy(v)
        assertTrue(events.any { it is PLYEvent.PurchaseTapped })
        // The backend received exactly one receipt, and it is for the yearly product, the plan
        // selected when premium_offer opens.
        assertEquals("premium.yearly", backend.receipts.single()["store_product_id"]?.jsonPrimitive?.content)
        assertEquals("yearly", events.filterIsInstance<PLYEvent.ReceiptValidated>().single().planVendorId)
        assertEquals("Thank you", title())
        press()
        // Pressing the thank-you alert closes the paywall and detaches it from its parent.
        assertNull(v.parent)
        assertEquals(listOf(PURCHASED to "yearly"), results)
    }

    @Test
    fun templatePaywallReactsToItsPurchase() {
        val t = showLoaded("""{"vendor_id":"t","root":{"type":"vstack","components":[{"type":"label","text":"Buy","on_tap":{"type":"purchase","plan_vendor_id":"monthly"}}]}}""")
        settle()
        PLYBillingStore.paying = true
        tap(t, "Buy")
        assertEquals("Thank you", title())
    }

    @Test
    fun purchaseChecksThePlanAndTheUsersSubscriptionsFirst() {
        // gold is not among the plans, so the purchase stops with ProductNotFound before any
        // PurchaseTapped event is sent.
        val t = showLoaded("""{"vendor_id":"t","root":{"type":"vstack","components":[{"type":"label","text":"Buy","on_tap":{"type":"purchase","plan_vendor_id":"gold"}}]}}""")
        settle()
        tap(t, "Buy")
        assertEquals(PLYError.ProductNotFound.message, message())
        assertFalse(events.any { it is PLYEvent.PurchaseTapped })
        press()
        val v = paywall()
        // user_android already holds a subscription, so buying Monthly is refused with
        // AlreadyPremium and no progress is left shown.
        Fenteno.userLogin("user_android")
        tap(v, "Monthly")
        buy(v)
        assertEquals(PLYError.AlreadyPremium.message, message())
        press()
        assertFalse(progressShown())
        // With user_ios the refusal message names a different store; the negative button backs out
        // without buying.
        Fenteno.userLogin("user_ios")
        buy(v)
        assertTrue("App Store" in message())
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(progressShown())
        // The same choice is offered again; pressing its positive button ends in
        // PurchaseCancelled, opens no further alert and sends no receipt.
        buy(v)
        val confirm = alert()
        press()
        assertTrue(events.last() is PLYEvent.PurchaseCancelled)
        assertSame(confirm, latestAlert())
        assertFalse(progressShown())
        assertTrue(backend.receipts.isEmpty())
    }

    @Test
    fun planChangeOfAnOwnedProductIsDeferred() {
        val v = paywall()
        // For user_android the yearly purchase becomes a plan change, and its start date is
        // formatted with the context's date format.
        Fenteno.userLogin("user_android")
        PLYBillingStore.paying = true
        buy(v)
        assertEquals("Plan changed", title())
        assertEquals("Your new plan starts on ${DateFormat.getDateFormat(v.context).format(Date(1924948800000))}.", message())
        assertEquals("yearly", events.filterIsInstance<PLYEvent.ReceiptValidated>().single().planVendorId)
    }

    @Test
    fun purchaseAndRestoreAreRefusedInPreviewAndWhereTransactionsCannotBeValidated() {
        // Of the three running modes, only the third cannot validate transactions.
        assertEquals(listOf(true, true, false), PLYRunningMode.values().map { it.checkCanValidateTransaction() })
        // A preview template refuses both purchase and restore; in Observer mode the fetched
        // paywall refuses them too, without any subscription or receipt request.
        val p = showLoaded("""{"vendor_id":"t","preview":true,"root":{"type":"vstack","components":[
            {"type":"label","text":"Buy","on_tap":{"type":"purchase","plan_vendor_id":"monthly"}},
            {"type":"label","text":"Restore","on_tap":{"type":"restore"}}]}}""")
        settle()
        tap(p, "Buy")
        tap(p, "Restore")
        val v = paywall()
        Fenteno.runningMode = PLYRunningMode.Observer
        buy(v)
        tap(v, "Restore")
        assertFalse(progressShown())
        assertFalse(events.any { it is PLYEvent.RestoreStarted })
        assertTrue(backend.requests.none { "subscriptions" in it || "receipts" in it })
        // Even with an interceptor that declines, the purchase is refused before the interceptor
        // could cancel it, so no PurchaseCancelledByApp event appears.
        Fenteno.setPaywallActionsInterceptor { _, _, _, done -> done(false) }
        buy(v)
        assertFalse(events.any { it is PLYEvent.PurchaseCancelledByApp })
    }

    @Test
    fun restoreSendsOwnedPurchasesAndClosesWithRestored() {
        val v = paywall()
        Fenteno.userLogin("restorer")
        // own marks the product as held in the store so that restore has a purchase to send.
        PLYBillingStore.own("premium.yearly")
        tap(v, "Restore")
        assertTrue(events.any { it is PLYEvent.RestoreStarted })
        assertEquals("Purchases restored", title())
        assertEquals("premium.yearly", backend.receipts.single()["store_product_id"]?.jsonPrimitive?.content)
        press()
        assertEquals(listOf(RESTORED to "yearly"), results)
    }

    @Test
    fun restoreWithNothingOwnedOrRefusedShowsItsError() {
        val v = paywall()
        tap(v, "Restore")
        assertEquals(PLYError.NoProductsToRestore.message, message())
        press()
        PLYBillingStore.own("premium.yearly")
        // refusing makes the backend reject the receipt, so the restore ends in ValidationFailed.
        backend.refusing = true
        tap(v, "Restore")
        assertEquals("Restore failed", title())
        assertEquals(PLYError.ValidationFailed().message, message())
    }

    @Test
    fun eachPurchaseStateBranchReactsAsDocumented() {
        val v = paywall()
        // Pushes a state straight into the store manager and gives the paywall 300 ms of looper
        // time to react.
        fun state(s: State) {
            PLYStoreManager.updateState(s)
            settle(300)
        }
        state(State.ConsumedError("Receipt already used"))
        assertEquals("Receipt already used", message())
        press()
        state(State.Error(PLYError.ValidationFailed()))
        assertEquals(PLYError.ValidationFailed().message, message())
        press()
        state(State.PurchaseFailed(PLYError.StoreProductNotAvailable))
        assertEquals(PLYError.StoreProductNotAvailable.message, message())
        assertTrue(events.last() is PLYEvent.StoreProductFetchFailed)
        press()
        val before = latestAlert()
        // None of these states opens a new alert; after the restoration states the purchase result
        // is RESTORED.
        listOf(State.Error(null), State.Error(PLYError.CloudServiceNetworkConnectionFailed), State.AlreadyPurchased(),
            State.RestorationFailed(null, true), State.RestorationNoProducts(true), State.RestorationComplete(null, true)).forEach { state(it) }
        assertSame(before, latestAlert())
        assertEquals(RESTORED, PLYViewController.purchaseResult)
        val alerts = mutableListOf<PLYAlertMessage>()
        // With a uiListener installed, PurchaseComplete without a user goes to onAlert as
        // InAppSuccessUnauthentified instead of a dialog, and the paywall stays attached.
        Fenteno.uiListener = object : Fenteno.UIListener {
            override fun onAlert(alert: PLYAlertMessage) { alerts.add(alert) }
        }
        state(State.PurchaseComplete(null))
        assertSame(before, latestAlert())
        assertEquals(PLYAlertMessage.InAppSuccessUnauthentified, alerts.single())
        assertTrue(v.isAttachedToWindow)
    }
}
