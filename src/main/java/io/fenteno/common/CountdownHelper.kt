package io.fenteno.common

import java.util.Date
import kotlin.math.ceil

/** Fills the countdown tags of a label's text with the time left until its end date. */
object CountdownHelper {

    /** Each part of the time left, with the tag it replaces in a text. */
    enum class CountdownTag(val tag: String) {
        days("{{COUNTDOWN_DAYS}}"),
        hours("{{COUNTDOWN_HOURS}}"),
        minutes("{{COUNTDOWN_MINUTES}}"),
        seconds("{{COUNTDOWN_SECONDS}}")
    }

    /** The date [seconds] from now. */
    fun getEndDate(seconds: Long): Date = Date(System.currentTimeMillis() + seconds * 1000)

    /**
     * Replaces [tag] in [text] with its part of the time left until [endDate]: whole days, then
     * hours (0-23), minutes and seconds (0-59) on two digits. A started second counts as a whole one,
     * so the count shows zero only once the end is reached; past the end every part is zero.
     * Without an end date the text is returned unchanged.
     */
    fun parse(tag: CountdownTag, endDate: Date?, text: String): String {
        if (endDate == null || !text.contains(tag.tag)) return text
        val millisLeft = (endDate.time - System.currentTimeMillis()).coerceAtLeast(0)
        val left = ceil(millisLeft / 1000.0).toLong()
        val value = when (tag) {
            CountdownTag.days -> (left / 86_400).toString()
            CountdownTag.hours -> (left / 3600 % 24).toString().padStart(2, '0')
            CountdownTag.minutes -> (left / 60 % 60).toString().padStart(2, '0')
            CountdownTag.seconds -> (left % 60).toString().padStart(2, '0')
        }
        return text.replace(tag.tag, value)
    }
}
