package util

import android.content.res.Configuration

import androidx.core.os.ConfigurationCompat

object Utils {

    /**
     * Joins the configuration fields that change how resources resolve, so two configurations
     * that pick different resources give different keys, e.g. "en-US-17-160-1-320-470-1.0".
     */
    fun configurationKey(configuration: Configuration): String {
        return listOf(
            ConfigurationCompat.getLocales(configuration).toLanguageTags(),
            configuration.uiMode,
            configuration.densityDpi,
            configuration.orientation,
            configuration.screenWidthDp,
            configuration.screenHeightDp,
            configuration.fontScale,
        ).joinToString("-")
    }
}
