package app.widget

import android.content.res.Resources
import android.view.View

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import ui.DisplayUtils

/**
 * 16dp converted with system display metrics, once, when the file is first loaded.
 */
val defaultPadding: Int = DisplayUtils.dpToPx(Resources.getSystem().displayMetrics, 16f).toInt()

/**
 * Centred titles may use the whole width. Otherwise both bars and padding on each side are
 * removed, e.g. 360 − 48 − 48 − 2×16 = 232 with 16px padding.
 */
fun getTitleMeasureSpec(containerWidth: Int, rightBarWidth: Int, leftBarWidth: Int, isCenter: Boolean): Int {
    return if (isCenter) View.MeasureSpec.makeMeasureSpec(containerWidth, View.MeasureSpec.AT_MOST)
    else View.MeasureSpec.makeMeasureSpec(containerWidth - rightBarWidth - leftBarWidth - defaultPadding * 2, View.MeasureSpec.AT_MOST)
}

/**
 * Returns the title's horizontal from/to in pixels. In RTL the right bar becomes the start bar.
 */
fun calculateTitleRange(parentWidth: Int, titleWidth: Int, leftBarWidth: Int, rightBarWidth: Int, isCenter: Boolean, isRTL: Boolean): Pair<Int, Int> {
    var from = 0
    var to = 0

    val startBarWidth = if (isRTL) rightBarWidth else leftBarWidth
    val endBarWidth = if (isRTL) leftBarWidth else rightBarWidth

    if (isCenter) {
        // If the title doesn't fit between the bars, use all the space between them
        if (titleWidth >= parentWidth - startBarWidth - endBarWidth) return startBarWidth to parentWidth - endBarWidth

        // Otherwise, center the title
        from = max(parentWidth / 2 - titleWidth / 2, 0)
        // E.g. parent 300, title 100 gives 100 to 200.
        to = (from + titleWidth).coerceAtMost(parentWidth)

        // How far the centered title overlaps either bar
        val startOverlap = max(startBarWidth - from, 0)
        val endOverlap = max(to - (parentWidth - endBarWidth), 0)
        // E.g. parent 300, title 200, start bar 90: centred 50 to 250 overlaps by 40, shrinking to
        // 90 to 210 and staying centred.
        val overlap = max(startOverlap, endOverlap)

        // Shrink the range on both sides by the overlap
        if (overlap > 0) {
            from += overlap
            to -= overlap
        }
    } else {
        // Place the title next to the start bar, taking the layout direction into account.
        if (!isRTL) {
            // The end is capped at title width plus padding past from, so short titles don't
            // stretch to the end bar.
            from = (startBarWidth + defaultPadding).coerceAtMost(parentWidth - defaultPadding)
            to = (parentWidth - endBarWidth - defaultPadding).coerceAtMost(from + titleWidth + defaultPadding)
        } else {
            to = (parentWidth - endBarWidth - defaultPadding).coerceAtLeast(startBarWidth + defaultPadding)
            from = (to - titleWidth - defaultPadding).coerceAtLeast(startBarWidth + defaultPadding)
        }

        // Ensure the title is within the container bounds
        from = max(0, from)
        to = minOf(parentWidth, to)
    }
    return from to to
}

/**
 * Get the range of the bar in the title bar.
 * In LTR, the bar is drawn from the start to the start + barWidth.
 * In RTL, the bar is drawn from the end - barWidth to the end.
 */
fun getBarRange(parentWidth: Int, barWidth: Int, isRTL: Boolean): Pair<Int, Int> {
    // Clamped so the bar never extends beyond the parent, even when barWidth exceeds parentWidth.
    return if (isRTL) max(0, parentWidth - barWidth) to parentWidth
    else 0 to min(barWidth, parentWidth)
}

fun getOppositeBarRange(parentWidth: Int, barWidth: Int, isRTL: Boolean): Pair<Int, Int> {
    // The bar on the other side, by flipping the direction.
    return getBarRange(parentWidth, barWidth, !isRTL)
}

fun getCenteredVerticalRange(parentHeight: Int, titleHeight: Int): Pair<Int, Int> {
    val startY = parentHeight / 2f - titleHeight / 2f
    val endY = parentHeight / 2f + titleHeight / 2f
    // roundToInt rounds halves up, e.g. parent 45, title 20 gives 12.5 to 32.5, which becomes 13
    // to 33.
    return startY.roundToInt() to endY.roundToInt()
}
