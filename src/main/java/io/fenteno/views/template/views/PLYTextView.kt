package io.fenteno.views.template.views

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

/**
 * The text of a label. Highlights with actions need LinkMovementMethod, which would take every
 * touch: a touch that starts outside a highlight goes to the parent (a tappable stack) instead,
 * unless the label has a tap of its own.
 */
internal class PLYTextView(context: Context) : AppCompatTextView(context) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val spanned = text as? Spanned
        if (event.actionMasked == MotionEvent.ACTION_DOWN && movementMethod is LinkMovementMethod
            && spanned != null && !hasOnClickListeners()
        ) {
            val offset = getOffsetForPosition(event.x, event.y)
            if (spanned.getSpans(offset, offset, ClickableSpan::class.java).isEmpty()) return false
        }
        return super.onTouchEvent(event)
    }
}
