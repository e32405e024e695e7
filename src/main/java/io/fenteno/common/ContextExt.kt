package io.fenteno.common

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import io.fenteno.ext.PLYLogger

/** True when the device runs in television UI mode. */
fun Context.isTV(): Boolean {
    val tv = Configuration.UI_MODE_TYPE_TELEVISION
    return resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == tv ||
        (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == tv
}

/** "TV", "TABLET" (smallest width of 600 dp or more) or "PHONE". */
fun Context.getDeviceType(): String = when {
    isTV() -> "TV"
    resources.configuration.smallestScreenWidthDp >= 600 -> "TABLET"
    else -> "PHONE"
}

/** The activity [context] is or wraps, null if none. */
fun getActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@JvmName("activityOf")
fun Context.getActivity(): Activity? = getActivity(this)

/** Opens [url] in an app that shows PDF files. */
fun openPDFUrl(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf")
    if (getActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        PLYLogger.e("Unable to open PDF $url", e)
    }
}

fun plyString(context: Context, id: Int): String = context.getString(id)
