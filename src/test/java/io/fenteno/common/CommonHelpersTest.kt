/*
 * Robolectric tests of three helpers. PlanTagHelper fills a plan's placeholders from its store
 * details, and CountdownHelper fills the countdown placeholders from an end date. The isTV() and
 * getDeviceType() extensions are checked under the default configuration and under the television
 * qualifier.
 */
package io.fenteno.common

import io.fenteno.common.CountdownHelper.CountdownTag
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYStoreProductDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CommonHelpersTest {
    /**
     * Four plan placeholders, shared by both plan tests so that the unchanged case can compare
     * against the same string.
     */
    private val text = "{{PLAN_NAME}}: {{PRICE}} / {{PERIOD}}, then {{INTRO_PRICE}}"

    /**
     * The fold runs CountdownHelper.parse once per CountdownTag, and each pass replaces that tag's
     * placeholder. For 93,784 s, which is 1 day + 7,200 + 180 + 4 s, the result is "1d 02:03:04".
     */
    private fun countdown(end: Date?): String =
        CountdownTag.values().fold("{{COUNTDOWN_DAYS}}d {{COUNTDOWN_HOURS}}:{{COUNTDOWN_MINUTES}}:{{COUNTDOWN_SECONDS}}") { t, tag ->
            CountdownHelper.parse(tag, end, t)
        }

    @Test
    fun planTagsAreFilledFromStoreDetails() {
        val plan = PLYPlan("p1", "monthly", "Monthly")
        plan.storeDetails = PLYStoreProductDetails("4,99 €", "month", "0,99 €")
        // Each tag takes the matching value: PLAN_NAME gives "Monthly", PRICE gives "4,99 €",
        // PERIOD gives "month" and INTRO_PRICE gives "0,99 €".
        assertEquals("Monthly: 4,99 € / month, then 0,99 €", PlanTagHelper.parse(plan, text))
    }

    @Test
    fun planTagsStayRawWithoutPlanOrStoreDetails() {
        // With a null plan, or with a plan whose storeDetails are unset, the placeholders are left
        // as written.
        assertEquals(text, PlanTagHelper.parse(null, text))
        assertEquals(text, PlanTagHelper.parse(PLYPlan("p1", "monthly", "Monthly"), text))
    }

    @Test
    fun countdownShowsTimeLeft() {
        // 1 day 2 h 3 min 4 s
        assertEquals("1d 02:03:04", countdown(CountdownHelper.getEndDate(93_784)))
        // An end date 5 s in the past is expected to show zeros rather than negative values.
        assertEquals("0d 00:00:00", countdown(Date(System.currentTimeMillis() - 5_000)))
        // A null end date leaves the tag's own placeholder text unchanged.
        assertEquals(CountdownTag.days.tag, CountdownHelper.parse(CountdownTag.days, null, CountdownTag.days.tag))
    }

    @Test
    fun phoneIsNoTV() {
        val context = RuntimeEnvironment.getApplication()
        // Without the television qualifier, Robolectric's default device is expected to count as a
        // phone.
        assertFalse(context.isTV())
        assertEquals("PHONE", context.getDeviceType())
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionIsTV() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context.isTV())
        assertEquals("TV", context.getDeviceType())
    }
}
