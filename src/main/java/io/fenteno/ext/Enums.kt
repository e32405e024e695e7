/*
 * Enumerations for paywall actions, component states, layout directions, display modes and
 * purchase results. The serializable ones decode from JSON by their constant names as written, and
 * PLYPresentationAction carries each action's string value.
 */
package io.fenteno.ext

import kotlinx.serialization.Serializable

@Serializable
enum class ActionType {
    close, close_all, login, navigate, purchase, restore, open_presentation, open_placement, promo_code,
    select_plan, select_presentation
}

/** `value` is the key of a component's styles for this state. */
@Serializable
enum class ComponentState(val value: String) {
    /**
     * The value is the lookup key for a component's styles in that state.
     */
    normal("normal"), selected("selected")
}

@Serializable
enum class Direction {
    vertical, horizontal
}

enum class PLYPresentationDisplayMode {
    DEFAULT
}

enum class PLYProductViewResult {
    PURCHASED, CANCELLED, RESTORED
}

enum class PLYPresentationAction(val value: String) {
    CLOSE("close"),
    LOGIN("login"),
    NAVIGATE("navigate"),
    PURCHASE("purchase"),
    RESTORE("restore"),
    OPEN_PRESENTATION("open_presentation"),
    OPEN_PLACEMENT("open_placement"),
    PROMO_CODE("promo_code"),
}
