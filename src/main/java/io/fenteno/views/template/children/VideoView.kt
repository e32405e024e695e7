package io.fenteno.views.template.children

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import io.fenteno.views.template.models.Video
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A video from its URL, muted and looping as the component says. Content mode "fit" shows the
 * whole picture; otherwise it fills the view and the overflow is cropped. Plays while displayed.
 */
class VideoView(override val context: Context, override val component: Video) : ChildView<Video>(context, component) {

    private val videoView = android.widget.VideoView(context)
    private var videoWidth = 0
    private var videoHeight = 0

    override val view: FrameLayout = FrameLayout(context).apply {
        addView(videoView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
        ))
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> post { scaleVideo() } }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        if (component.isMuted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A muted video leaves the audio of other apps alone.
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }
        videoView.setOnPreparedListener { player ->
            player.isLooping = component.repeat
            if (component.isMuted) player.setVolume(0f, 0f)
            videoWidth = player.videoWidth
            videoHeight = player.videoHeight
            scaleVideo()
        }
        component.videoUrl?.let { videoView.setVideoURI(Uri.parse(it)) }
    }

    // Sizes the video to the view's bounds, keeping its proportions; the frame clips what overflows.
    private fun scaleVideo() {
        if (view.width == 0 || view.height == 0 || videoWidth == 0 || videoHeight == 0) return
        val scaleX = view.width.toFloat() / videoWidth
        val scaleY = view.height.toFloat() / videoHeight
        val scale = if (component.contentMode == "fit") min(scaleX, scaleY) else max(scaleX, scaleY)
        val width = (videoWidth * scale).roundToInt()
        val height = (videoHeight * scale).roundToInt()
        val params = videoView.layoutParams as FrameLayout.LayoutParams
        if (params.width != width || params.height != height) {
            videoView.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        // Before the video is prepared, this makes it start as soon as it is.
        videoView.start()
    }

    override fun onHidden() {
        super.onHidden()
        videoView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView.stopPlayback()
    }
}
