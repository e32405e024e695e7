/*
 * Only the three ids and the close-button flag go into the parcel. writeToParcel and
 * createFromParcel handle them in the same order, so a recreated instance has all three callbacks
 * null.
 */
package io.fenteno.ext

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.models.PLYPlan

/**
 * What a host gives a paywall view under "properties". The callbacks are not parcelled: a
 * recreated view gets them back from PLYPresentationManager.propertiesLoaded.
 */
data class PLYPresentationViewProperties(
    val presentationId: String? = null,
    val placementId: String? = null,
    val cachedPresentationId: String? = null,
    val displayCloseButton: Boolean = true,
    val onClose: (() -> Unit)? = null,
    val onLoaded: ((Boolean) -> Unit)? = null,
    val resultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null,
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(presentationId)
        out.writeString(placementId)
        out.writeString(cachedPresentationId)
        // The boolean is written as 1 or 0 and read back as true only for 1.
        out.writeInt(if (displayCloseButton) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PLYPresentationViewProperties> {
        /**
         * These positional arguments must follow the write order: presentationId, placementId,
         * cachedPresentationId, then the flag.
         */
        override fun createFromParcel(parcel: Parcel) = PLYPresentationViewProperties(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() == 1,
        )

        override fun newArray(size: Int) = arrayOfNulls<PLYPresentationViewProperties?>(size)
    }
}
