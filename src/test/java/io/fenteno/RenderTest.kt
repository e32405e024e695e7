/*
 * Checks how template JSON becomes Android views. One large template covers each component type
 * and its styles, and the other tests cover size and colour parsing, carousel paging with wrap and
 * autoplay, and how plan and presentation selection restyles components. Images are blank PNG
 * files written to a temporary folder so image loading works without a network. dp converts dp
 * values to pixels with the display density for comparisons, and the base class helpers tree,
 * texts and label find views in the built hierarchy. Selection state is read from and driven
 * through PLYViewController.current.
 */
package io.fenteno

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilUtils
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.*
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.views.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class RenderTest : PaywallTestBase() {
    /**
     * A fresh folder for each test holds the generated images.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes a blank w by h ARGB PNG and returns its file URI, which works as an image_url.
     */
    private fun png(name: String, w: Int, h: Int): String =
        File(tmp.root, name).also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", it) }.toURI().toString()

    /**
     * Rounds to the nearest pixel the same way the code under test is expected to; at density 2,
     * for example, 7.5 dp gives 15 px.
     */
    private fun dp(v: View, n: Number) = (n.toFloat() * v.resources.displayMetrics.density).roundToInt()

    @Test
    fun rendersEveryComponentWithItsStyle() {
        // Three sources of different sizes let the test see which one the image picks for its 40
        // by 20 slot.
        val small = png("small.png", 10, 10); val big = png("big.png", 200, 200); val wide = png("wide.png", 300, 40)
        val view = show(template("""{"root":{"type":"scroll","component":{"type":"vstack",
          "styles":{"normal":{"width":"fill","background_color":"#00FF00","corner_radius":8,"border_color":"#0000FF","border_width":2}},"components":[
          {"type":"label","text":"Title","styles":{"normal":{"color":"#FF0000","width":"100","height":"30","h_align":"left","alpha":0.5}}},
          {"type":"hstack","styles":{"normal":{"height":"40","min_width":"50","max_width":"300","background_gradient":{"colors":["#FF0000","#0000FF"],"angle":0}}},"components":[
            {"type":"image","image_url":"$small","sizes":[{"url":"$small","width":10,"height":10},{"url":"$big","width":200,"height":200},{"url":"$wide","width":300,"height":40}],
             "styles":{"normal":{"width":"40","height":"20","v_align":"top"}}},
            {"type":"spacer","expand_to_fill":true},
            {"type":"separator","is_horizontal":false,"styles":{"normal":{"thickness":3,"color":"#123456"}}}]},
          {"type":"zstack","styles":{"normal":{"width":"fill","height":"60"}},"components":[{"type":"loader"},
            {"type":"video","video_url":"file:///nowhere/v.mp4","is_muted":true},{"type":"lottie","animation_url":"https://127.0.0.1/a.json"}]},
          {"type":"scroll","direction":"horizontal","component":{"type":"hstack","components":[{"type":"label","text":"Wide"}]}},
          {"type":"carousel","styles":{"normal":{"height":"50"}},"components":[{"type":"label","text":"Slide"}]}]}}}"""))
        val content = view.findViewById<FrameLayout>(R.id.content)!!
        // The content frame gets its first child before isLoaded turns true; the gap between the
        // two is expected to stay under 650 ms.
        waitUntil { content.childCount > 0 }
        val shown = System.currentTimeMillis()
        waitUntil { view.isLoaded }
        assertTrue(System.currentTimeMillis() - shown < 650)
        settle()
        // The root scroll holds the styled vstack as its only child.
        val stack = (content.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        assertEquals(LinearLayout.VERTICAL, stack.orientation)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, stack.layoutParams.width)
        val bg = stack.background as GradientDrawable
        assertEquals(Color.GREEN, bg.color!!.defaultColor)
        // corner_radius and border_width are given in dp and come out in pixels.
        assertEquals(dp(stack, 8).toFloat(), bg.cornerRadius, 0.5f)
        assertEquals(dp(stack, 2), shadowOf(bg).strokeWidth)
        assertEquals(Color.BLUE, shadowOf(bg).strokeColor)

        val title = stack.getChildAt(0) as TextView
        assertEquals(listOf(dp(title, 100), dp(title, 30)), listOf(title.layoutParams.width, title.layoutParams.height))
        // h_align left becomes Gravity.START in the stack's layout params.
        assertEquals(Gravity.START, (title.layoutParams as LinearLayout.LayoutParams).gravity)
        assertEquals(Color.RED, title.currentTextColor)
        assertEquals(0.5f, title.alpha, 0f)

        val row = stack.getChildAt(1) as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, row.orientation)
        assertEquals(dp(row, 40), row.layoutParams.height)
        // max_width has no assertion here, but min_width becomes the row's minimumWidth.
        assertEquals(dp(row, 50), row.minimumWidth)
        val gradient = row.background as GradientDrawable
        assertEquals(listOf(Color.RED, Color.BLUE), gradient.colors!!.toList())
        // A gradient angle of 0 gives a left-to-right orientation with the colours in their listed
        // order.
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, gradient.orientation)
        val image = row.getChildAt(0) as android.widget.ImageView
        assertEquals(Gravity.TOP, (image.layoutParams as LinearLayout.LayoutParams).gravity)
        assertEquals(dp(image, 40), image.layoutParams.width)
        waitUntil { image.drawable != null }
        // The memory cache key names wide.png, so the image loaded the 300 by 40 entry of sizes
        // rather than image_url or the other sizes.
        assertTrue(CoilUtils.metadata(image)!!.memoryCacheKey.toString().contains("wide.png"))
        val spacer = row.getChildAt(1).layoutParams as LinearLayout.LayoutParams
        // expand_to_fill gives the spacer zero width and weight 1, so it takes the width left over
        // in the row.
        assertEquals(listOf(0, 1f), listOf(spacer.width, spacer.weight))
        val separator = row.getChildAt(2)
        // A vertical separator is thickness dp wide and matches its parent's height.
        assertEquals(listOf(dp(row, 3), ViewGroup.LayoutParams.MATCH_PARENT), listOf(separator.layoutParams.width, separator.layoutParams.height))

        val z = stack.getChildAt(2) as FrameLayout
        val loader = z.getChildAt(0) as PLYProgressBar
        // With no size given, the loader is 12 dp wide.
        assertEquals(dp(z, 12), loader.layoutParams.width)
        // The video view sits inside a wrapper group that is the zstack's second child.
        val video = (z.getChildAt(1) as ViewGroup).getChildAt(0) as VideoView
        // The video starts playing on render and is paused when the controller is hidden at the
        // end of the test.
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        assertEquals("file:///nowhere/v.mp4", shadowOf(video).videoURIString)
        assertTrue(z.getChildAt(2) is PLYLottieView)
        assertTrue(stack.getChildAt(3) is HorizontalScrollView)
        // The carousel takes its 50 dp height from its styles.
        assertEquals(dp(z, 50), stack.getChildAt(4).layoutParams.height)

        val props = PLYViewController.current!!
        // Seven containers, the same number as the scroll, stack and carousel components in the
        // template.
        assertEquals(7, props.containers.size)
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(View.GONE, view.findViewById<ProgressBar>(R.id.contentLoadingProgress)!!.visibility)
        // Hiding the controller should pause media, which the last assertion checks on the video.
        props.onHidden()
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
    }

    @Test
    fun sizeAndColourRules() {
        val v = View(host().get()); val marker = View(v.context)
        // Plain numbers are dp and surrounding whitespace is trimmed; fill becomes MATCH_PARENT,
        // null becomes WRAP_CONTENT, and an unparsable value returns the default given.
        assertEquals(dp(v, 12), v.computeWidth("12"))
        assertEquals(dp(v, 7.5), v.computeHeight(" 7.5 "))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.computeHeight("fill"))
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, v.computeWidth(null))
        assertEquals(5, v.computeWidth("wide", 5))
        // Colours accept three-digit, hashless and eight-digit ARGB forms; invalid digits, a
        // four-digit string and null return the fallback.
        assertEquals(Color.RED, parseColor("#F00", 0))
        assertEquals(Color.RED, parseColor("FF0000", 0))
        assertEquals(0x80FF0000.toInt(), parseColor("#80FF0000", 0))
        assertEquals(listOf(7, 7, 7), listOf(parseColor("#GG0000", 7), parseColor("#FF00", 7), parseColor(null, 7)))
        // The String extension falls back to black.
        assertEquals(Color.BLACK, "nope".parseColor())
        // A lottieView factory set on Fenteno supplies the view that LottieView uses as its
        // component view.
        Fenteno.lottieView = { marker }
        assertSame(marker, LottieView(v.context, Lottie()).componentView)
    }

    @Test
    fun carouselPagesDotsAutoplayAndWrap() {
        val view = showLoaded("""{"root":{"type":"vstack","components":[{"type":"carousel","tile_width":"200","space_between_tiles":10,
          "page_control_position":"outside","styles":{"normal":{"height":"100"}},"components":[{"type":"label","text":"X"},{"type":"label","text":"Y"}],
          "page_control":{"styles":{"normal":{"selected_color":"#FF0000","unselected_color":"#00FF00"}}}},
          {"type":"carousel","autoplay":true,"interval":900,"infinite":true,"page_control":{},"styles":{"normal":{"height":"100"}},"components":[
          {"type":"label","text":"A","on_tap":{"type":"select_plan","plan_vendor_id":"monthly"}},
          {"type":"label","text":"B","on_tap":{"type":"select_plan","plan_vendor_id":"yearly"}},
          {"type":"label","text":"C","on_tap":{"type":"select_presentation","presentation_vendor_id":"lifetime_offer"}}]}]}}""")
        settle(300)
        // In tree order, the first RecyclerView is the tile carousel and the second the
        // autoplaying one, and the same order holds for the two page indicators.
        val (tiles, pager) = tree(view).filterIsInstance<RecyclerView>()
        val (outside, dots) = tree(view).filterIsInstance<PagerIndicator>()
        val tile = label(tiles, "X").parent as View
        // Each tile is tile_width wide, and its start margin matches space_between_tiles.
        assertEquals(listOf(dp(tile, 200), 10.px), listOf(tile.layoutParams.width, (tile.layoutParams as ViewGroup.MarginLayoutParams).marginStart))
        assertEquals(listOf(2, Color.RED, Color.GREEN), listOf(outside.pageCount, outside.selectedColor, outside.unselectedColor))
        // With page_control_position outside, the dots are placed below the tiles, while the
        // autoplay pager, which lacks that setting, reaches the parent's bottom.
        assertEquals(tiles.id, (outside.layoutParams as ConstraintLayout.LayoutParams).topToBottom)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, (pager.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom)

        val lm = pager.layoutManager as LinearLayoutManager
        val props = PLYViewController.current!!
        // Waits until the indicator shows dot and the pager is idle, then settles and checks that
        // the first visible adapter position is position.
        fun at(position: Int, dot: Int) { waitUntil { dots.currentItem == dot && pager.scrollState == 0 }; settle(300); assertEquals(position, lm.findFirstVisibleItemPosition()) }
        // Sends a touch release and then scrolls back one item, so the pager counts the move as a
        // user swipe.
        fun swipeBack() { pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)); pager.smoothScrollToPosition(lm.findFirstVisibleItemPosition() - 1) }
        // infinite wraps the three slides with a copy of the last slide in front and a copy of the
        // first at the end, giving C A B C A, so adapter position 1 is slide A, shown as dot 0.
        assertEquals(listOf("C", "A", "B", "C", "A"), (pager.adapter as CarouselView.Adapter).list.map { (it as Label).text })
        at(1, 0)
        // Showing slide A selects its plan, monthly.
        assertEquals("monthly", props.selectedPlanId)
        // There is a single carousel entry even though two carousels are shown.
        assertEquals(PLYEventPropertyCarousel(1, 3, true, 1), PLYEvent.carousels.single())
        // Autoplay, every 900 ms, moves to B at position 2 and selects yearly.
        at(2, 1)
        assertEquals("yearly", props.selectedPlanId)
        // Moves made by autoplay do not count as swipes.
        assertTrue(events.none { it is PLYEvent.CarouselSlideSwiped })
        swipeBack(); at(1, 0)
        // Swiping back from A at position 1 lands on the leading copy of C at 0, which jumps to
        // the real C at position 3 (dot 2) and selects lifetime_offer.
        swipeBack(); at(3, 2)
        assertEquals("lifetime_offer", props.selectedPresentationId)
        assertEquals(3, PLYEvent.carousels.single().slideIndex)
        assertEquals(2, events.count { it is PLYEvent.CarouselSlideSwiped })
        // Autoplay then wraps from C to A without adding any swipe event.
        at(1, 0)
        assertEquals(2, events.count { it is PLYEvent.CarouselSlideSwiped })
    }

    @Test
    fun wrappedCarouselScrollsToTheSlideChosenOutsideIt() {
        val view = showLoaded("""{"root":{"type":"vstack","components":[
          {"type":"label","text":"Pick yearly","on_tap":{"type":"select_plan","plan_vendor_id":"yearly"}},
          {"type":"carousel","infinite":true,"styles":{"normal":{"height":"100"}},"components":[
          {"type":"label","text":"A","on_tap":{"type":"select_plan","plan_vendor_id":"monthly"}},
          {"type":"label","text":"B","on_tap":{"type":"select_plan","plan_vendor_id":"yearly"}},
          {"type":"label","text":"C","on_tap":{"type":"select_presentation","presentation_vendor_id":"lifetime_offer"}}]},
          {"type":"label","text":"Pick lifetime","on_tap":{"type":"select_presentation","presentation_vendor_id":"lifetime_offer"}}]}}""")
        // The carousel selects its first slide's plan on its own; the tap must come after that.
        waitUntil { PLYViewController.current?.selectedPlanId == "monthly" }
        settle(300)
        val lm = tree(view).filterIsInstance<RecyclerView>().single().layoutManager as LinearLayoutManager
        tap(view, "Pick yearly")
        // Choosing yearly outside the carousel scrolls it to B, at adapter position 2.
        assertEquals(listOf(2, "yearly"), listOf(lm.findFirstVisibleItemPosition(), PLYViewController.current!!.selectedPlanId))
        tap(view, "B")
        // Tapping B while it is already shown keeps position 2.
        assertEquals(2, lm.findFirstVisibleItemPosition())
        tap(view, "Pick lifetime")
        // Choosing lifetime_offer scrolls to C at position 3.
        assertEquals(3, lm.findFirstVisibleItemPosition())
    }

    @Test
    fun presentationChosenBeforeItsSlideIsMadeIsMarkedOnceMade() {
        val view = showLoaded("""{"root":{"type":"vstack","components":[{"type":"carousel","styles":{"normal":{"height":"100"}},"components":[
          {"type":"label","text":"A"},{"type":"label","text":"B"},{"type":"label","text":"L","styles":{"normal":{"color":"#000000"},"selected":{"color":"#0000FF"}},
          "on_tap":{"type":"select_presentation","presentation_vendor_id":"lifetime_offer"}}]}]}}""")
        settle(300)
        val pager = tree(view).filterIsInstance<RecyclerView>().single()
        // Slide L is not visible yet, so it has no text view.
        assertTrue(texts(pager).none { it.text == "L" })
        // applySelectedForPresentation is a suspend call, so it is launched on the main scope and
        // left pending while the test scrolls.
        MainScope().launch { PLYViewController.applySelectedForPresentation(null, "lifetime_offer") }
        settle(100)
        // The slide is made while the selection waits for a matching view.
        pager.scrollToPosition(2)
        settle(100)
        // Once the selection reaches the new view, L switches to its selected colour, blue.
        waitUntil(2000) { label(pager, "L").currentTextColor == Color.BLUE }
    }

    @Test
    fun selectionFollowsDefaultsTapsAndRestore() {
        // Builds a plan box whose background and label both turn red when its plan is selected.
        fun box(plan: String) = """{"type":"hstack","on_tap":{"type":"select_plan","plan_vendor_id":"$plan"},"styles":{"normal":{"background_color":"#FFFFFF"},
            "selected":{"background_color":"#FF0000"}},"components":[{"type":"label","text":"$plan","styles":{"normal":{"color":"#000000"},"selected":{"color":"#FF0000"}}}]}"""
        // Builds a tappable label that is black normally and blue when selected.
        fun text(t: String, tap: String) = """{"type":"label","text":"$t","on_tap":$tap,"styles":{"normal":{"color":"#000000"},"selected":{"color":"#0000FF"}}}"""
        val view = showLoaded("""{"default_plan_vendor_id":"yearly","default_presentation_vendor_id":"premium_offer","root":{"type":"vstack","components":[
          ${box("monthly")},${box("yearly")},${text("Buy", """{"type":"purchase"}""")},${text("Buy yearly", """{"type":"purchase","plan_vendor_id":"yearly"}""")},
          ${text("Premium", """{"type":"select_presentation","presentation_vendor_id":"premium_offer"}""")},
          ${text("Lifetime", """{"type":"select_presentation","presentation_vendor_id":"lifetime_offer"}""")}]}}""")
        settle()
        fun look() = listOf("monthly", "yearly").map { ((label(view, it).parent as View).background as GradientDrawable).color!!.defaultColor to label(view, it).currentTextColor } +
            listOf("Buy", "Buy yearly", "Premium", "Lifetime").map { label(view, it).currentTextColor }
        val off = Color.WHITE to Color.BLACK; val on = Color.RED to Color.RED
        // From the defaults, the yearly box is selected; Buy, which names no plan, and Buy yearly
        // show as selected, and Premium matches the default presentation while Lifetime does not.
        assertEquals(listOf(off, on, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLACK), look())

        (label(view, "monthly").parent as View).performClick(); settle()
        label(view, "Lifetime").performClick(); settle()
        // After picking monthly and Lifetime, Buy stays selected, Buy yearly and Premium go back
        // to normal, and Lifetime is selected.
        val picked = listOf(on, off, Color.BLUE, Color.BLACK, Color.BLACK, Color.BLUE)
        assertEquals(picked, look())

        // resetToNormalState clears every marking, and restoreState, a suspend call, brings the
        // picks back.
        PLYViewController.resetToNormalState()
        assertEquals(listOf(off, off, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK), look())
        MainScope().launch { PLYViewController.restoreState() }
        settle()
        assertEquals(picked, look())

        var pressed = 0
        // The handler records the colour of Buy yearly while the action is pending and then
        // declines it; the label is blue during the tap, and the selection is unchanged
        // afterwards.
        PLYViewController.paywallActionHandler = { _, _, _, proceed -> pressed = label(view, "Buy yearly").currentTextColor; proceed(false) }
        label(view, "Buy yearly").performClick(); settle()
        assertEquals(Color.BLUE, pressed)
        assertEquals(picked, look())
    }
}
