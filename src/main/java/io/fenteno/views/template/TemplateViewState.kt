/*
 * Closed set of states and one-off requests a template screen can be put in. Some carry the data
 * they need, such as ids, URLs or a plan, and some carry callbacks to run afterwards.
 */
package io.fenteno.views.template

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan

sealed class TemplateViewState {
    object Empty : TemplateViewState()
    /**
     * action defaults to null, so an alert may carry no follow-up at all.
     */
    class DisplayAlert(val message: PLYAlertMessage, val action: (() -> Unit)? = null) : TemplateViewState()
    class ConfirmPurchase(val storeType: String, val plan: PLYPlan, val onCancelled: (() -> Unit)?) : TemplateViewState()
    class OpenPresentation(val id: String) : TemplateViewState()
    class OpenPlacement(val id: String) : TemplateViewState()
    class OpenWebView(val title: String?, val url: String) : TemplateViewState()
    /**
     * title is private, so code outside this class can read only url from it.
     */
    class OpenPDF(private val title: String?, val url: String) : TemplateViewState()
    object OpenPromoCode : TemplateViewState()
    class OpenExternalDeepLink(val url: String) : TemplateViewState()
    class Purchase(val plan: PLYPlan) : TemplateViewState()
    object RefreshPresentation: TemplateViewState()
    object RestoreState: TemplateViewState()
    object Loaded: TemplateViewState()
    object SelfClose: TemplateViewState()
    object LoadFailure: TemplateViewState()
}
