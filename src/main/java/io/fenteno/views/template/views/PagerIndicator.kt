/*
 * Draws one dot per page at a width that onMeasure gives. Moves the highlight as the scroll
 * listener from setRecyclerView maps the snapped adapter position to a page through pageOf. Each
 * setter redraws, and pageCount also remeasures because the row width depends on it. snapHelper
 * must be set before scrolling, or the listener returns without a change.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import io.fenteno.views.px

/**
 * A row of [pageCount] dots under a carousel, the [currentItem] one in [selectedColor]. It follows
 * the page the recycler snaps to; with a wrapping carousel (a copy of the last and of the first page
 * around the real ones) the copies count as the pages they copy.
 */
internal class PagerIndicator(context: Context) : View(context) {

    var pageCount = 0
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }
    var selectedColor = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }
    var unselectedColor = Color.LTGRAY
        set(value) {
            field = value
            invalidate()
        }
    var currentItem = 0
        set(value) {
            field = value
            invalidate()
        }
    var snapHelper: SnapHelper? = null

    private val dotSize = 8.px
    private val gap = 8.px
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager ?: return
                val snapView = snapHelper?.findSnapView(layoutManager) ?: return
                pageOf(layoutManager.getPosition(snapView), layoutManager.itemCount)?.let { currentItem = it }
            }
        })
    }

    private fun pageOf(position: Int, itemCount: Int): Int? {
        if (pageCount <= 0 || position < 0) return null
        // With 3 pages and 5 items, position 0 is the copy of the last page: (0 - 1) % 3 = -1,
        // plus 3 is 2, so page 2. Position 4 gives (3 % 3 + 3) % 3 = 0. Any other item count uses
        // the position as it is.
        val offset = if (itemCount == pageCount + 2) 1 else 0
        return ((position - offset) % pageCount + pageCount) % pageCount
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Three pages need three dots and two gaps, 5 × 8.px, plus horizontal padding; the
        // coercion keeps zero pages from counting a negative gap.
        val width = pageCount * dotSize + (pageCount - 1).coerceAtLeast(0) * gap + paddingLeft + paddingRight
        val height = dotSize + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rowWidth = pageCount * dotSize + (pageCount - 1).coerceAtLeast(0) * gap
        // The row is centred in the whole width and start is the centre of the first dot; padding
        // only moves the vertical centre.
        val start = (width - rowWidth) / 2f + dotSize / 2f
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        for (page in 0 until pageCount) {
            // In RTL the first page's dot is drawn rightmost, so slots count from the other end
            // while the colour still follows the page.
            val slot = if (rtl) pageCount - 1 - page else page
            paint.color = if (page == currentItem) selectedColor else unselectedColor
            canvas.drawCircle(start + slot * (dotSize + gap), y, dotSize / 2f, paint)
        }
    }
}
