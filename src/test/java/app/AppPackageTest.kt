package app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View.MeasureSpec

import app.cachekey.FileCacheKeyFactory
import app.cachekey.UriCacheKeyFactory
import app.widget.RoundedIconDrawable
import app.widget.SingleLineTextView
import app.widget.calculateTitleRange
import app.widget.defaultPadding
import app.widget.getBarRange
import app.widget.getCenteredVerticalRange
import app.widget.getOppositeBarRange
import app.widget.getTitleMeasureSpec

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

import request.Options

import style.CornerRadii

import ui.DisplayUtils

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppPackageTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun configured(block: Configuration.() -> Unit): Context =
        context.createConfigurationContext(Configuration(context.resources.configuration).apply(block))

    @Test
    fun titleBarRanges() {
        assertEquals(32f, DisplayUtils.dpToPx(DisplayMetrics().apply { density = 2f }, 16f))
        // Robolectric's default screen is mdpi, so 16dp is 16px.
        assertEquals(1f, Resources.getSystem().displayMetrics.density)
        assertEquals(16, defaultPadding)
        val spec = getTitleMeasureSpec(360, 48, 48, false)
        assertEquals(MeasureSpec.AT_MOST, MeasureSpec.getMode(spec))
        assertEquals(232, MeasureSpec.getSize(spec))
        assertEquals(360, MeasureSpec.getSize(getTitleMeasureSpec(360, 48, 48, true)))
        assertEquals(0 to 50, getBarRange(300, 50, false))
        assertEquals(250 to 300, getBarRange(300, 50, true))
        assertEquals(0 to 300, getBarRange(300, 400, true))
        assertEquals(250 to 300, getOppositeBarRange(300, 50, false))
        assertEquals(13 to 33, getCenteredVerticalRange(45, 20))
    }

    @Test
    fun calculateTitleRangeRules() {
        // Centred and fitting: centred in the parent.
        assertEquals(100 to 200, calculateTitleRange(300, 100, 0, 0, true, false))
        // Centred but wider than the space between the bars: all of that space.
        assertEquals(30 to 260, calculateTitleRange(300, 250, 30, 40, true, false))
        // Centred but overlapping the start bar by 40: shrunk by 40 on both sides.
        assertEquals(90 to 210, calculateTitleRange(300, 200, 90, 0, true, false))
        // Start-aligned LTR: after the left bar and padding; a short title ends at its width plus
        // padding, a long one at the right bar less padding.
        assertEquals(56 to 172, calculateTitleRange(300, 100, 40, 50, false, false))
        assertEquals(56 to 234, calculateTitleRange(300, 500, 40, 50, false, false))
        // Start-aligned RTL: the right bar is the start bar; the title ends before the left bar.
        assertEquals(128 to 244, calculateTitleRange(300, 100, 40, 50, false, true))
        assertEquals(66 to 244, calculateTitleRange(300, 500, 40, 50, false, true))
    }

    @Test
    fun singleLineTextViewIgnoresFontScale() {
        val scaled = configured { fontScale = 2f }
        val view = SingleLineTextView(scaled, 14f)
        assertEquals(1, view.maxLines)
        assertEquals(TextUtils.TruncateAt.END, view.ellipsize)
        assertEquals(14f * scaled.resources.displayMetrics.density, view.textSize)
    }

    @Test
    fun roundedIconDrawableDrawsTintedIconOverBackground() {
        val icon = GradientDrawable().apply { setSize(10, 10); setColor(Color.BLACK) }
        val drawable = RoundedIconDrawable(icon, CornerRadii(listOf(8f)), 40, 40, Color.RED, Color.BLUE)
        drawable.setBounds(0, 0, 40, 40)
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        // The 10px icon spans 15..24, tinted red, over blue; the rounded corner stays transparent.
        assertEquals(Color.RED, bitmap.getPixel(15, 20))
        assertEquals(Color.RED, bitmap.getPixel(24, 20))
        assertEquals(Color.BLUE, bitmap.getPixel(14, 20))
        assertEquals(Color.BLUE, bitmap.getPixel(25, 20))
        assertEquals(Color.BLUE, bitmap.getPixel(0, 20))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0))
        // What the host draws afterwards on the same canvas is not cut to the icon's corners.
        canvas.drawColor(Color.GREEN)
        assertEquals(Color.GREEN, bitmap.getPixel(0, 0))
    }

    @Test
    fun cacheKeys() {
        val options = Options(context)
        val file = File.createTempFile("icon", ".png").apply { deleteOnExit(); setLastModified(42000) }
        assertEquals(file.path, FileCacheKeyFactory(false).getCacheKey(file, options))
        assertEquals("${file.path}:42000", FileCacheKeyFactory(true).getCacheKey(file, options))

        val factory = UriCacheKeyFactory()
        val web = Uri.parse("https://example.com/a.png")
        assertEquals(web.toString(), factory.getCacheKey(web, options))
        val res = Uri.parse("android.resource://io.fenteno/drawable/icon")
        val day = factory.getCacheKey(res, Options(configured { uiMode = Configuration.UI_MODE_NIGHT_NO }))
        val night = factory.getCacheKey(res, Options(configured { uiMode = Configuration.UI_MODE_NIGHT_YES }))
        assertEquals(true, day.startsWith("$res-"))
        assertNotEquals(day, night)
    }
}
