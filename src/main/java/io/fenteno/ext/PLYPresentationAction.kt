package io.fenteno.ext

import android.app.Activity
import android.net.Uri
import io.fenteno.models.PLYPlan

/** What an action is about: what an interceptor receives with each action. */
data class PLYPresentationActionParameters(
    val url: Uri? = null,
    val title: String? = null,
    val plan: PLYPlan? = null,
    val presentation: String? = null,
    val placement: String? = null,
    val closeAll: Boolean = false,
)

/** The paywall an intercepted action comes from. */
data class PLYPresentationInfo(
    val activity: Activity?,
    val contentId: String?,
    val presentationId: String?,
    val placementId: String?,
    val audienceId: String?,
    val abTestId: String?,
    val abTestVariantId: String?,
)
