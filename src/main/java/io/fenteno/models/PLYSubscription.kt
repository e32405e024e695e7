/*
 * Models a user's subscription as the API serializes it: the plan, its product and store data,
 * with the store types mapped to the JSON's snake_case names.
 */
package io.fenteno.models

import android.content.Context
import android.text.format.DateFormat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Date

@Serializable
enum class PLYStoreType(private val displayName: String) {
    @SerialName("google_play_store") GOOGLE_PLAY_STORE("Google Play Store"),
    @SerialName("amazon_store") AMAZON_STORE("Amazon Appstore"),
    @SerialName("apple_app_store") APPLE_APP_STORE("App Store");

    fun getDisplayName() = displayName
}

/** A subscription of the user, with the store it was bought on and its next renewal. */
@Serializable
data class PLYSubscription(
    val id: String,
    val plan: PLYPlan,
    val product: PLYProduct,
    val data: PLYSubscriptionData,
)

@Serializable
data class PLYSubscriptionData(
    @SerialName("store_type") val storeType: PLYStoreType? = null,
    @SerialName("next_renewal_at") val nextRenewalAt: Long? = null,
) {
    /**
     * Reads the renewal time as epoch milliseconds through Date and formats it in the context's
     * short date format; null when no renewal is known.
     */
    fun getFormattedRenewalDate(context: Context): String? =
        nextRenewalAt?.let { DateFormat.getDateFormat(context).format(Date(it)) }
}
