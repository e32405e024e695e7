/*
 * Click listener that forwards a click only when at least debounceDuration milliseconds of elapsed
 * realtime have passed since the last forwarded click.
 */
package io.fenteno.views.template.views

import android.os.SystemClock
import android.view.View

internal class DebouncedOnClickListener(
        private val debounceDuration: Long,
        private val clickAction: (View) -> Unit
): View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val currentTime = SystemClock.elapsedRealtime()
        // Dropped clicks don't reset the timer.
        if (currentTime - lastClickTime >= debounceDuration) {
            lastClickTime = currentTime
            clickAction(v)
        }
    }
}
