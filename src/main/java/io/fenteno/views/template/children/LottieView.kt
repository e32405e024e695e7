/*
 * Animation element that uses the client-supplied view from Fenteno.lottieView when one is set,
 * and a PLYLottieView otherwise. Display, hide and destroy callbacks drive play and stop. Only
 * views implementing PLYLottieInterface are set up, played or stopped; any other view is only
 * given size caps.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.interfaces.PLYLottieInterface
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.views.PLYLottieView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Keep
class LottieView(override val context: Context, override val component: Lottie) : ChildView<Lottie>(context, component) {

    /**
     * When Fenteno.lottieView is set, its view replaces PLYLottieView. If that factory returns
     * null, an empty View is shown.
     */
    override val view: View = if(hasProvidedLottieView()) getClientLottieView() else PLYLottieView(context)

    private fun getClientLottieView(): View {
        return Fenteno.lottieView?.invoke() ?: View(context)
    }
    private fun hasProvidedLottieView() = Fenteno.lottieView != null

    override fun onDestroy() {
        stop()
    }
    override fun onDisplayed() {
        play()
    }
    override fun onHidden() {
        stop()
    }

    fun play() {
        if (view is PLYLottieInterface) {
            launch {
                // Playback starts 100 ms after play() is called, inside a launched coroutine.
                delay(100)
                (view as PLYLottieInterface).play()
            }
        }
    }
    fun stop() {
        if (view is PLYLottieInterface) {
            launch {
                (view as PLYLottieInterface).stop()
            }
        }
    }


    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        (view as? PLYLottieInterface)?.let {
            // Without an animationUrl nothing is set up. repeat and zoomToFill count only when
            // exactly true, and zoomToFill picks cropping over fitting inside.
            component.animationUrl?.let { url ->
                it.setup(
                    url,
                    component.repeat == true,
                    if (component.zoomToFill == true) android.widget.ImageView.ScaleType.CENTER_CROP else android.widget.ImageView.ScaleType.CENTER_INSIDE
                )
            }
        }

        view.post {
            // Size caps apply only when the view is an ImageView, because maxHeight and maxWidth
            // are ImageView properties.
            if (componentMaxHeight > 0 && view is android.widget.ImageView) {
                view.maxHeight = componentMaxHeight
            }
            if (componentMaxWidth > 0 && view is android.widget.ImageView) {
                view.maxWidth = componentMaxWidth
            }
        }
    }
}
