/*
 * Models the SDK's failures as one sealed hierarchy that callers can match with when; the fixed
 * cases are singletons, while ValidationFailed and Application are classes, and every case's
 * message is a var that can be reassigned after creation.
 */
package io.fenteno.models

/** The SDK's errors; each one's message is what its alert shows. */
sealed class PLYError(override var message: String?) : Throwable() {
    object PaymentCancelled : PLYError("The payment was cancelled")
    object CloudServiceNetworkConnectionFailed : PLYError("The store could not be reached")
    object CloudServicePermissionDenied : PLYError("The store refused the request")
    object CloudServiceRevoked : PLYError("The store access was revoked")
    object ProductNotFound : PLYError("The product could not be found")
    class ValidationFailed : PLYError("The purchase could not be validated")
    object AlreadyPremium : PLYError("You already own this plan")
    object StoreProductNotAvailable : PLYError("This product is not available in the store")
    object NoProductsToRestore : PLYError("There are no purchases to restore")
    class Application(message: String?) : PLYError(message)
}
