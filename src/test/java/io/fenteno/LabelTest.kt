/*
 * Renders label components from inline JSON templates and checks how tag placeholders, countdowns,
 * highlight ranges and font styles become TextView text, spans and typefaces. Each test builds a
 * vertical stack of labels through labels, which shows the template and waits for it to load using
 * the base class helpers. It then reads the text views under the content frame in tree order.
 * LateStore is installed in PLYManager by class name to hold back product details, and storeBack
 * puts the billing store back after each test so later tests get products again.
 */
package io.fenteno

import android.text.Layout
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.billing.PLYBillingStore
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStore
import io.fenteno.views.template.PLYTemplateView
import io.fenteno.views.template.PLYViewController
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LabelTest : PaywallTestBase() {
    /** A store that gives no product details until [ready]. */
    class LateStore : PLYStore by PLYBillingStore() {
        /**
         * Every other store call is delegated to a PLYBillingStore; while ready is false the empty
         * map leaves the plan tags unfilled, as tagsStayRawUntilStoreProductsLoad expects.
         */
        override suspend fun productDetails(storeProductIds: List<String>) =
            if (ready) PLYBillingStore().productDetails(storeProductIds) else emptyMap()
        /**
         * Kept in the companion because PLYManager creates the store itself from its class name;
         * volatile so a write on the test thread is seen by whichever thread calls productDetails.
         */
        companion object { @Volatile var ready = false }
    }

    /**
     * Joins the given label objects with commas into the components of a vstack root, then shows
     * the template and waits until it is loaded.
     */
    private fun labels(vararg l: String) =
        showLoaded("""{"vendor_id":"t","root":{"type":"vstack","components":[${l.joinToString(",")}]}}""")
    private fun views(v: PLYTemplateView) = texts(v.findViewById(R.id.content))
    private fun shown(v: PLYTemplateView) = views(v).map { it.text.toString() }
    /**
     * Records the text, lets 1.5 s of real time and 200 ms of looper time pass, then asserts the
     * text is unchanged, which catches a countdown that keeps ticking when it should not.
     */
    private fun stays(tv: TextView) = tv.text.toString().also { Thread.sleep(1500); settle(200); assertEquals(it, tv.text.toString()) }

    @After
    fun storeBack() { PLYManager.storeClass = PLYBillingStore::class.java.name; PLYManager.configure() }

    @Test
    fun planTagsAreFilledFromThePlan() {
        val v = labels(
            """{"type":"label","text":"{{PLAN_NAME}}: {{PRICE}} / {{PERIOD}}","plan_vendor_id":"monthly"}""",
            """{"type":"label","text":"{{PRICE}}","intro_price_text":"{{INTRO_PRICE}} the first {{PERIOD}}","plan_vendor_id":"yearly"}""",
            """{"type":"label","text":"{{PRICE}}","intro_price_text":"{{INTRO_PRICE}} first","plan_vendor_id":"monthly"}""",
            """{"type":"label","text":"{{PLAN_NAME}} {{PRICE}}"}""")
        settle()
        // The first label fills all three tags for monthly; intro_price_text replaces the text for
        // yearly but not for monthly; the label without plan_vendor_id keeps its tags raw.
        assertEquals(listOf("Monthly: $4.99 / month", "$0.99 the first year", "$4.99", "{{PLAN_NAME}} {{PRICE}}"), shown(v))
    }

    @Test
    fun tagsStayRawUntilStoreProductsLoad() {
        LateStore.ready = false
        PLYManager.setContext(RuntimeEnvironment.getApplication())
        PLYManager.storeClass = LateStore::class.java.name
        // The context is set before configure, which builds the store from storeClass.
        PLYManager.configure()
        val v = labels("""{"type":"label","text":"{{PLAN_NAME}} {{PRICE}}","plan_vendor_id":"monthly"}""")
        settle()
        assertEquals(listOf("{{PLAN_NAME}} {{PRICE}}"), shown(v))
        // With no product details, the label keeps its raw tags and a StoreProductFetchFailed
        // event is recorded.
        assertTrue(events.any { it is PLYEvent.StoreProductFetchFailed })
        LateStore.ready = true
        runBlocking { Fenteno.allProducts() }
        // Once ready, fetching all products loads the details, and updateAllLabels asks the labels
        // already shown to render again with them.
        PLYViewController.updateAllLabels()
        settle(200)
        assertEquals(listOf("Monthly $4.99"), shown(v))
    }

    @Test
    fun countdownTicksWhileDisplayed() {
        val v = labels("""{"type":"label","text":"{{COUNTDOWN_DAYS}} {{COUNTDOWN_HOURS}}:{{COUNTDOWN_MINUTES}}:{{COUNTDOWN_SECONDS}}","countdown_in_seconds":90061}""")
        val tv = views(v).single()
        val start = tv.text.toString()
        // 90061 seconds is 86400 + 3600 + 61, so 1 day, 1 hour, 1 minute and 1 second; the regex
        // accepts 1 01:01:xx and also 1 01:00:xx in case a tick has already passed.
        assertTrue(start, Regex("1 01:0[01]:\\d\\d").matches(start))
        waitUntil { tv.text.toString() != start }
        // Hiding the controller must freeze the text, displaying it again must resume the ticks,
        // and removing the view from its parent must freeze it once more.
        PLYViewController.current!!.onHidden()
        val hidden = stays(tv)
        PLYViewController.current!!.onDisplayed()
        waitUntil { tv.text.toString() != hidden }
        (v.parent as ViewGroup).removeView(v)
        stays(tv)
    }

    @Test
    fun highlightsStyleAndActOnTheirRange() {
        val v = labels("""{"type":"label","text":"Save 50% now","highlights":[
            {"range":{"start":0,"end":4},"on_tap":{"type":"close"},"styles":{"normal":{"color":"#FF0000",
             "font":{"size":20,"weight":"bold"},"strike":"y","underline":"y","alignment":"center"}}},
            {"range":{"start":5,"end":99},"styles":{"normal":{"color":"#00FF00"}}},
            {"range":{"start":20,"end":30},"styles":{"normal":{"underline":"y"}}}]}""")
        var closed = false
        v.callbackPaywallClose = { closed = true }
        val tv = views(v).single()
        val text = tv.text as Spanned
        // Finds the single span of type c covering offset 0 and asserts it runs exactly from 0 to
        // 4, the range of the first highlight.
        fun <T> at0(c: Class<T>) = text.getSpans(0, 1, c).single().also { assertEquals(0..4, text.getSpanStart(it)..text.getSpanEnd(it)) }
        // The second highlight asks for an end of 99, but its colour span stops at 12, the length
        // of the text.
        assertEquals(listOf(0xFFFF0000.toInt() to 0..4, 0xFF00FF00.toInt() to 5..12),
            text.getSpans(0, 12, ForegroundColorSpan::class.java).map { it.foregroundColor to text.getSpanStart(it)..text.getSpanEnd(it) })
        assertEquals(20, at0(AbsoluteSizeSpan::class.java).size)
        // Weight bold shows up as style 700 in the font description that Robolectric records for
        // the typeface.
        assertEquals(700, shadowOf(at0(TypefaceSpan::class.java).typeface).fontDescription.style)
        assertEquals(Layout.Alignment.ALIGN_CENTER, at0(AlignmentSpan::class.java).alignment)
        at0(StrikethroughSpan::class.java); at0(UnderlineSpan::class.java)
        // Clicking the span runs the highlight's close action; callbackPaywallClose is reached
        // later, so the test waits for it.
        at0(ClickableSpan::class.java).onClick(tv)
        waitUntil { closed }
    }

    @Test
    fun fontWeightAndNameSetTheTypeface() {
        val v = labels("""{"type":"label","text":"a","styles":{"normal":{"font":{"weight":"bold"}}}}""",
            """{"type":"label","text":"b","styles":{"normal":{"font":{"name":"serif"}}}}""")
        settle()
        val (a, b) = views(v)
        assertEquals(700, shadowOf(a.typeface).fontDescription.style)
        assertEquals("serif", shadowOf(b.typeface).fontDescription.familyName)
    }
}
