package io.fenteno.managers

import java.util.Date

object PLYSessionManager {
    /** When the paywall session's first presentation was displayed; reset when the session closes. */
    var displayedStartedAt: Date? = null
}
