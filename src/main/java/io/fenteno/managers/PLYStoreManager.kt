package io.fenteno.managers

import io.fenteno.ext.State
import io.fenteno.models.PLYStoreType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The purchase state (Fenteno.purchaseState) and what the SDK tells of the configured store. */
object PLYStoreManager {
    private val mutableState = MutableStateFlow<State>(State.Empty)
    val state: StateFlow<State> = mutableState.asStateFlow()

    /** The app's content the purchases are made for, sent with their receipts. */
    var contentId: String? = null

    @get:JvmName("storeTypeValue")
    val storeType: PLYStoreType?
        get() = PLYManager.store?.storeType

    /** Where promo codes are redeemed; empty until a store is configured. */
    val promoCodeUrl: String
        get() = PLYManager.store?.promoCodeUrl.orEmpty()

    fun getStoreType(): PLYStoreType? = storeType

    fun updateState(state: State) {
        mutableState.value = state
    }

    /** Clears the outcome of the last purchase so the next one starts from Empty. */
    fun readyToPurchase() {
        updateState(State.Empty)
    }
}
