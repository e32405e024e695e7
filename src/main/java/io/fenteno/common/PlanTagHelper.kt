package io.fenteno.common

import io.fenteno.models.PLYPlan

/**
 * Fills the plan tags of a label's text from a plan and its store details:
 * - `{{PLAN_NAME}}`: the plan's name
 * - `{{PRICE}}`: its price, as the store formats it
 * - `{{PERIOD}}`: its billing period
 * - `{{INTRO_PRICE}}`: the price of its intro offer
 *
 * A tag whose value the plan lacks becomes empty.
 */
object PlanTagHelper {
    const val PLAN_NAME = "{{PLAN_NAME}}"
    const val PRICE = "{{PRICE}}"
    const val PERIOD = "{{PERIOD}}"
    const val INTRO_PRICE = "{{INTRO_PRICE}}"

    /** Without a plan, or before its store details are loaded, the text keeps its raw tags. */
    fun parse(plan: PLYPlan?, text: String): String {
        val details = plan?.storeDetails ?: return text
        return text
            .replace(PLAN_NAME, plan.name ?: "")
            .replace(PRICE, details.price)
            .replace(PERIOD, details.period ?: "")
            .replace(INTRO_PRICE, details.introPrice ?: "")
    }
}
