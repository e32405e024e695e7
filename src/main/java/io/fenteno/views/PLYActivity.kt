/*
 * Launches a full-screen presentation from an intent: newIntent packs a Parcelable Properties, and
 * onCreate unpacks it into the arguments of a template view inside a frame. The frame's hierarchy
 * listener finishes the activity when that view goes away.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.views.template.PLYTemplateView

/**
 * Shows a presentation (by id, or the one of a placement) full screen. A paywall that closes
 * itself without a close callback of its own removes its view: the activity then finishes.
 */
class PLYActivity : AppCompatActivity() {

    /** What the activity shows; background and close colours show while it loads. */
    data class Properties(
        val presentationId: String? = null,
        val placementId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        val background: String? = null,
        val closeColor: String? = null,
    ) : Parcelable {

        /**
         * Writes the five fields in a fixed order that createFromParcel reads back, with the
         * display mode sent as its enum name; adding, removing or reordering a field must change
         * both sides.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(presentationId)
            out.writeString(placementId)
            out.writeString(displayMode.name)
            out.writeString(background)
            out.writeString(closeColor)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Properties> {
            /**
             * A null display mode name falls back to DEFAULT, but an unknown name makes valueOf
             * throw IllegalArgumentException.
             */
            override fun createFromParcel(parcel: Parcel) = Properties(
                parcel.readString(),
                parcel.readString(),
                PLYPresentationDisplayMode.valueOf(parcel.readString() ?: PLYPresentationDisplayMode.DEFAULT.name),
                parcel.readString(),
                parcel.readString(),
            )

            override fun newArray(size: Int) = arrayOfNulls<Properties?>(size)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives empty Properties: no presentation or placement id, and the DEFAULT
        // mode.
        @Suppress("DEPRECATION")
        val properties = intent.getParcelableExtra<Properties>(EXTRA_PROPERTIES) ?: Properties()
        val arguments = Bundle().apply {
            putParcelable("properties", PLYPresentationViewProperties(
                presentationId = properties.presentationId,
                placementId = properties.placementId
            ))
            putString("displayMode", properties.displayMode.name)
            putString("backgroundColor", properties.background)
            // The close colour travels under the progressColor key; the display mode and the
            // colours are passed as strings and are not parsed here.
            putString("progressColor", properties.closeColor)
        }

        val container = FrameLayout(this)
        container.addView(
            PLYTemplateView(this, arguments),
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The frame gets one child here, the template view. Removing any child finishes the
        // activity, and the isFinishing check keeps a later removal from calling finish again.
        container.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {}

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (!isFinishing) finish()
            }
        })
        setContentView(container)
    }

    companion object {
        private const val EXTRA_PROPERTIES = "properties"

        /**
         * Callers start the activity with this intent, so the extra key stays private to the
         * class.
         */
        fun newIntent(context: Context, properties: Properties): Intent =
            Intent(context, PLYActivity::class.java).putExtra(EXTRA_PROPERTIES, properties)
    }
}
