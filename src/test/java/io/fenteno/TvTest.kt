/*
 * Robolectric tests of how a paywall behaves on a TV. Each test renders a paywall from a JSON
 * layout with showLoaded and lets pending work run with settle. It then finds views by their shown
 * text with label, or walks the hierarchy with tree and texts, and checks focus, selection and the
 * activities started. The last test follows a nested presentation from opening to closing,
 * checking that focus is handed over and then returned.
 */
package io.fenteno

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.template.PLYViewController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.roundToInt

/**
 * The television qualifier makes every test here run with a TV UI mode, the same setting under
 * which CommonHelpersTest expects isTV() to be true.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvTest : PaywallTestBase() {

    @Test
    fun tvLayoutFocusesThePresentationChoice() {
        // The layout holds a plan label, a top-level and a nested select_presentation label, and a
        // carousel with one tappable tile and one plain tile. The test expects the top-level
        // "Other" label to take the first focus, not the earlier plan label.
        val view = showLoaded("""{"root":{"type":"vstack","components":[
          {"type":"label","text":"Monthly","on_tap":{"type":"select_plan","plan_vendor_id":"monthly"}},
          {"type":"label","text":"Other","on_tap":{"type":"select_presentation","presentation_vendor_id":"lifetime_offer"}},
          {"type":"hstack","components":[{"type":"label","text":"Nested","on_tap":{"type":"select_presentation","presentation_vendor_id":"premium_offer"}}]},
          {"type":"carousel","tile_width":"100","styles":{"normal":{"height":"60"}},"components":[
            {"type":"label","text":"Tile","on_tap":{"type":"select_plan","plan_vendor_id":"yearly"}},{"type":"label","text":"Plain"}]}]}}""")
        settle()
        val close = view.findViewById<ImageView>(R.id.buttonCloseTemplate)!!
        // The close button is expected to be 48 dp wide, converted to pixels with the screen
        // density; at a density of 1.5 that is 72 px.
        assertEquals((48 * view.resources.displayMetrics.density).roundToInt(), close.layoutParams.width)
        assertTrue(label(view, "Other").isFocused)
        // Giving "Other" focus is expected to select its presentation as well, not only to
        // highlight it.
        assertEquals("lifetime_offer", PLYViewController.current!!.selectedPresentationId)
        // The carousel is expected to render as exactly one RecyclerView; single() fails if there
        // are none or several.
        val pager = tree(view).filterIsInstance<RecyclerView>().single()
        val tile = label(pager, "Tile")
        assertTrue(tile.isFocusable)
        // Only tiles with an on_tap action are expected to be focusable.
        assertFalse(label(pager, "Plain").isFocusable)
        assertTrue(tile.requestFocus())
        settle()
        // A focused tile is expected to scale up to 1.05, within 0.001, and to select its plan,
        // "yearly".
        assertEquals(1.05f, tile.scaleX, 0.001f)
        assertEquals("yearly", PLYViewController.current!!.selectedPlanId)
    }

    @Test
    fun navigateOpensTheLinkScreen() {
        val view = showLoaded("""{"root":{"type":"vstack","components":[
          {"type":"label","text":"Terms","on_tap":{"type":"navigate","url":"https://127.0.0.1/terms","title":"Our terms"}}]}}""")
        settle()
        label(view, "Terms").performClick()
        settle(300)
        // nextStartedActivity is the intent the click started, or null if none was started, in
        // which case the !! below fails.
        val intent = shadowOf(view.getActivity()).nextStartedActivity
        assertEquals(PLYTVLinkActivity::class.java.name, intent.component!!.className)
        // The link screen is built from that same intent, so the title and URL can only come from
        // its extras.
        val screen = Robolectric.buildActivity(PLYTVLinkActivity::class.java, intent).setup().get()
        val shown = texts(screen.window.decorView).map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("Our terms", "https://127.0.0.1/terms")))
        // The link is expected to show as text only, with no WebView in the screen.
        assertTrue(tree(screen.window.decorView).none { it is WebView })
    }

    @Test
    fun nestedPresentationTakesFocusAndGivesItBack() {
        val view = showLoaded("""{"vendor_id":"tv","root":{"type":"vstack","components":[
          {"type":"label","text":"Other","on_tap":{"type":"select_presentation","presentation_vendor_id":"lifetime_offer"}},
          {"type":"label","text":"Open","on_tap":{"type":"open_presentation","presentation_vendor_id":"lifetime_offer"}}]}}""")
        settle()
        label(view, "Open").performClick()
        settle(300)
        // While the nested presentation is open, the first paywall is expected to block focus from
        // its children, so requestFocus on "Other" fails.
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, view.descendantFocusability)
        assertFalse(label(view, "Other").requestFocus())
        val intent = shadowOf(view.getActivity()).nextStartedActivity
        assertEquals(PLYActivity::class.java.name, intent.component!!.className)
        val top = Robolectric.buildActivity(PLYActivity::class.java, intent).setup()
        settle()
        // With the nested screen set up, PLYViewController.listeners is expected to hold two
        // entries.
        assertEquals(2, PLYViewController.listeners.size)
        top.get().finish()
        // The nested activity is finished and then driven through pause, stop and destroy. After
        // that, the first paywall is expected to accept focus again and to hold it.
        top.pause().stop().destroy()
        settle()
        assertEquals(ViewGroup.FOCUS_AFTER_DESCENDANTS, view.descendantFocusability)
        assertTrue(view.hasFocus())
    }
}
