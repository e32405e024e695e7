/*
 * Wraps a Lottie animation view created by reflection, so it runs without the Lottie library on
 * the classpath; without it an ImageView is shown and play, setup and stop return at once. Callers
 * pass a URL to setup, which configures the animation and starts it, while play and stop resume
 * and pause it.
 */
package io.fenteno.views.template.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Keep
import io.fenteno.ext.PLYLogger
import io.fenteno.views.template.interfaces.PLYLottieInterface

@SuppressLint("AppCompatCustomView")
@Keep
internal class PLYLottieView(context: Context) : FrameLayout(context), PLYLottieInterface {

    /**
     * Typed Any because the Lottie class can't be referenced directly; if construction fails an
     * ImageView is used instead.
     */
    val view: Any = if (hasLottie()) getLottieAnimationView() else ImageView(context)

    init {
        if (view is View) addView(view)
    }

    private fun getLottieAnimationView(): Any {
        return try {
            val className = "com.airbnb.lottie.LottieAnimationView"
            val clazz = Class.forName(className)
            clazz.getDeclaredConstructor(Context::class.java).newInstance(context)
        } catch (e: Exception) {
            ImageView(context)
        }
    }

    private fun hasLottie(): Boolean {
        return try {
            val className = "com.airbnb.lottie.LottieAnimationView"
            Class.forName(className)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun play() {
        // Library presence is rechecked with Class.forName on every call.
        if(!hasLottie()) return

        try {
            // getDeclaredMethod finds only methods declared on the runtime class itself; any
            // failure is logged, not thrown.
            val method = view.javaClass.getDeclaredMethod("playAnimation")
            method.invoke(view)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method playAnimation", e)
        }
    }

    override fun setup(url: String, repeat: Boolean, scaleType: ImageView.ScaleType) {
        if(!hasLottie()) return

        try {
            // Calls run in order; an exception skips the remaining ones, but the scale type and
            // play still run.
            view.javaClass.getDeclaredMethod("setAnimationFromUrl", String::class.java).invoke(view, url)
            // Kotlin's Boolean and Int class objects are the primitive types, matching primitive
            // parameter signatures.
            view.javaClass.getDeclaredMethod("enableMergePathsForKitKatAndAbove", Boolean::class.java).invoke(view, true)
            // RESTART plays each repeat from the start; an INFINITE repeat count loops forever
            view.javaClass.getDeclaredMethod("setRepeatMode", Int::class.java).invoke(view, ValueAnimator.RESTART)
            view.javaClass.getDeclaredMethod("setRepeatCount", Int::class.java).invoke(view, if (repeat) ValueAnimator.INFINITE else 0)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method", e)
        }

        if(view is ImageView) view.scaleType = scaleType

        play()
    }

    override fun stop() {
        if(!hasLottie()) return

        try {
            val method = view.javaClass.getDeclaredMethod("pauseAnimation")
            method.invoke(view)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method pauseAnimation", e)
        }
    }
}
