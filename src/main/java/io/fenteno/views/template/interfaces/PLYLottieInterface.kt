package io.fenteno.views.template.interfaces

import android.widget.ImageView

/**
 * What a Lottie animation view does for a lottie component: PLYLottieView, or a view the app gives
 * through `Fenteno.lottieView` (driven only when it implements this).
 */
interface PLYLottieInterface {
    fun setup(url: String, repeat: Boolean, scaleType: ImageView.ScaleType)
    fun play()
    fun stop()
}
