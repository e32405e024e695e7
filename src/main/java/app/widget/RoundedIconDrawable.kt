/*
 * Draws a wrapped drawable as a centred icon over an optional solid background, with both clipped
 * to a rounded rectangle. setBounds swaps in the background width and height as right and bottom
 * and rebuilds the clip path. onBoundsChange then centres the background and icon rectangles. draw
 * saves the canvas, clips, paints the background and then the icon, and restores the canvas. The
 * icon is rasterised on every draw and can be tinted.
 */
package app.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

import androidx.core.graphics.drawable.toBitmap

import style.CornerRadii

class RoundedIconDrawable(
    private val wrapped: Drawable,
    private val cornerRadius: CornerRadii,
    private val backgroundWidth: Int,
    private val backgroundHeight: Int,
    private val iconColor: Int?,
    private val backgroundColor: Int?,
) : Drawable() {

    /**
     * These are read once at construction, so later changes to the wrapped drawable's intrinsic
     * size do not resize the icon.
     */
    private val intrinsicWidth: Int = wrapped.intrinsicWidth
    private val intrinsicHeight: Int = wrapped.intrinsicHeight

    /**
     * Rounded-rectangle clip, rebuilt by updatePath on each setBounds and applied only when radii
     * are present.
     */
    private val path: Path = Path()

    private var backgroundBounds: Rect = Rect()
    private var iconBounds: Rect = Rect()

    private val iconPaint: Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        // Tint the icon with the icon color, if one is set.
        colorFilter = iconColor?.let {
            // SRC_IN keeps the icon's alpha shape but paints it in the tint colour; with no icon
            // colour the filter is null and colours stay as they are.
            PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN)
        }
    }

    private val backgroundPaint: Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        backgroundColor?.let { color = it }
    }

    private fun drawBackground(canvas: Canvas) {
        // Without a background colour nothing is drawn here, so only the icon shows.
        backgroundColor?.let { canvas.drawRect(backgroundBounds, backgroundPaint) }
    }

    private fun drawIcon(canvas: Canvas) {
        // Rasterises the wrapped drawable at its intrinsic size; drawBitmap then scales the bitmap
        // into iconBounds.
        val bitmap = wrapped.toBitmap()
        canvas.drawBitmap(bitmap, null, iconBounds, iconPaint)
    }

    private fun clipToCorners(canvas: Canvas) {
        if (cornerRadius.isNotEmpty()) { canvas.clipPath(path) }
    }

    private fun updatePath(rect: RectF) {
        if (cornerRadius.isNotEmpty()) {
            path.reset()
            // Only the first radius is used, cut to a whole number, for all four corners on both
            // axes.
            val radius = cornerRadius[0].toInt()
            path.addRoundRect(rect, radius.toFloat(), radius.toFloat(), Path.Direction.CW)
        }
    }

    override fun draw(canvas: Canvas) {
        // Clip first so that both background and icon are cut to the rounded corners. The clip is
        // undone afterwards, so later drawing on the same canvas is not cut.
        val saveCount = canvas.save()
        clipToCorners(canvas)
        drawBackground(canvas)
        drawIcon(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun getOpacity(): Int = PixelFormat.UNKNOWN

    override fun onBoundsChange(bounds: Rect) {
        // Centres the background box relative to zero rather than bounds.left/top; e.g. width 100
        // with backgroundWidth 60 gives 20..80, while width 101 gives 20..81.
        backgroundBounds = Rect(
            (bounds.width() - backgroundWidth) / 2,
            (bounds.height() - backgroundHeight) / 2,
            bounds.width() - (bounds.width() - backgroundWidth) / 2,
            bounds.height() - (bounds.height() - backgroundHeight) / 2,
        )

        // Centres the icon at its intrinsic size the same way; e.g. width 100 with a 24 px icon
        // gives 38..62.
        iconBounds = Rect(
            (bounds.width() - intrinsicWidth) / 2,
            (bounds.height() - intrinsicHeight) / 2,
            bounds.width() - (bounds.width() - intrinsicWidth) / 2,
            bounds.height() - (bounds.height() - intrinsicHeight) / 2,
        )

        super.onBoundsChange(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // Alpha and colour filter are passed to the wrapped drawable, not to this drawable's own
        // paints.
        wrapped.alpha = alpha
    }

    override fun setBounds(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // Right and bottom become the background width and height; e.g. setBounds(0, 0, 500, 500)
        // with a 48×48 background stores 0, 0, 48, 48.
        val rect = RectF(left.toFloat(), top.toFloat(), backgroundWidth.toFloat(), backgroundHeight.toFloat())
        updatePath(rect)
        super.setBounds(left, top, backgroundWidth, backgroundHeight)
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        wrapped.colorFilter = colorFilter
    }

    /**
     * The caller's Rect is changed in place before it is stored, with the same substitution as the
     * four-int overload.
     */
    override fun setBounds(bounds: Rect) {
        bounds.right = backgroundWidth
        bounds.bottom = backgroundHeight
        val rect = RectF(bounds)
        updatePath(rect)
        super.setBounds(bounds)
    }
}
