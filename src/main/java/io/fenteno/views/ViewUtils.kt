/*
 * Gathers view helpers shared by the template views: mapping each component type to its view
 * class, parsing colour strings, converting dp to px, turning style sizes into layout sizes, and
 * reading the locale's layout direction.
 */
package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LoaderView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.SeparatorView
import io.fenteno.views.template.children.SpaceView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.FrameView
import io.fenteno.views.template.containers.ScrollContainerView
import io.fenteno.views.template.containers.StackView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Loader
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video
import io.fenteno.views.template.views.FentenoView
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The view that renders [component], not yet set up; null for a type that has no view of its own
 * (a page control is drawn by its carousel).
 */
fun getComponentView(parent: ViewGroup, component: Component): FentenoView<*>? {
    val context = parent.context
    return when (component) {
        is Stack -> StackView(context, component)
        is Frame -> FrameView(context, component)
        is Scroll -> ScrollContainerView(context, component)
        is Carousel -> CarouselView(context, component)
        is Label -> LabelView(context, component)
        is Image -> ImageView(context, component)
        is Separator -> SeparatorView(context, component)
        is Spacer -> SpaceView(context, component)
        is Loader -> LoaderView(context, component)
        is Video -> VideoView(context, component)
        is Lottie -> LottieView(context, component)
        else -> null
    }
}

fun getCurrentDate(): Date = Date()

/** "#RRGGBB", "#AARRGGBB" or "#RGB" (the "#" may be left out); [default] when null or not one of those. */
fun parseColor(string: String?, default: Int): Int = string.parseColor(default)

/**
 * The JVM name keeps this extension from clashing with the top-level parseColor, which would
 * otherwise compile to a static method with the same signature.
 */
@JvmName("parseColorOf")
fun String?.parseColor(default: Int = Color.BLACK): Int {
    // Surrounding spaces and one leading '#' are dropped, and null returns the default at once.
    val hex = this?.trim()?.removePrefix("#") ?: return default
    val argb = when (hex.length) {
        // Each digit of the short form is doubled and full alpha is added, so "#1A3" becomes
        // "FF11AA33".
        3 -> "FF" + hex.map { "$it$it" }.joinToString("")
        6 -> "FF$hex"
        8 -> hex
        else -> return default
    }
    // Any non-hex character, such as 'G', gives the default instead of a parse error.
    if (argb.any { Character.digit(it, 16) < 0 }) return default
    // Parsing as a Long and then narrowing keeps alpha above 7F: "FF000000" is 4278190080 as a
    // Long and -16777216 as the Int colour.
    return argb.toLong(16).toInt()
}

/**
 * Read from the system resources on each use, not from a view's context as computeSize does.
 */
private val density: Float
    get() = Resources.getSystem().displayMetrics.density

/** dp to px, rounded. */
val Int.px: Int
    get() = (this * density).roundToInt()

fun Int.px(): Int = px

val Float.px: Float
    get() = this * density

fun Float.px(): Float = px

/**
 * Seen as dpToPx on the JVM; 10 dp at density 2.5 is 25 px.
 */
@JvmName("dpToPx")
fun px(dp: Int): Int = dp.px

/** A style width: a number of dp in px, "fill" to match the parent, [default] otherwise. */
fun View.computeWidth(value: String?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Int =
    computeSize(value, default)

fun View.computeHeight(value: String?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Int =
    computeSize(value, default)

private fun View.computeSize(value: String?, default: Int): Int {
    val size = value?.trim() ?: return default
    if (size == "fill") return ViewGroup.LayoutParams.MATCH_PARENT
    // Any other number counts as dp and is rounded to px: "16" at density 3.0 gives 48, and "12.5"
    // gives 38 because 37.5 rounds up. Text such as "auto" gives the default.
    return size.toFloatOrNull()?.let { (it * resources.displayMetrics.density).roundToInt() } ?: default
}

/**
 * True for right-to-left locales such as Arabic or Hebrew, judged by the default locale and not by
 * any view's own layout direction.
 */
fun isRightToLeft(): Boolean =
    TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
