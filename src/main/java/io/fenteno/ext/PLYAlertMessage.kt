/*
 * Every alert pairs string resource ids for its title and content with a button id, which defaults
 * to ply_alert_button. The option-change and error cases also override contentMessage with text
 * that the UI can show in place of the content string.
 */
package io.fenteno.ext

import io.fenteno.R
import io.fenteno.models.PLYError

/** An alert of the paywall: string ids of its title, content and button, or the error's message. */
sealed class PLYAlertMessage(val titleKey: Int, val contentKey: Int, val buttonKey: Int = R.string.ply_alert_button) {
    open val contentMessage: String? = null

    object InAppSuccess : PLYAlertMessage(R.string.ply_alert_success_title, R.string.ply_alert_success_content)
    object InAppSuccessUnauthentified :
        PLYAlertMessage(R.string.ply_alert_success_title, R.string.ply_alert_success_unauthentified_content)
    object InAppRestorationSuccess :
        PLYAlertMessage(R.string.ply_alert_restoration_success_title, R.string.ply_alert_restoration_success_content)
    class InAppOptionChangedSuccess(val renewalDate: String?) :
        PLYAlertMessage(R.string.ply_alert_option_changed_title, R.string.ply_alert_option_changed_content) {
        /**
         * This is null without a renewal date; the date is inserted exactly as given, so its
         * format is up to the caller.
         */
        override val contentMessage = renewalDate?.let { "Your new plan starts on $it." }
    }
    class InAppError(val error: PLYError?) : PLYAlertMessage(R.string.ply_alert_error_title, R.string.ply_alert_error_content) {
        /**
         * This is null when there is no error or the error has no message.
         */
        override val contentMessage = error?.message
    }
    class InAppRestorationError(val error: PLYError?) :
        PLYAlertMessage(R.string.ply_alert_restoration_error_title, R.string.ply_alert_restoration_error_content) {
        override val contentMessage = error?.message
    }
}
