/*
 * Renders a Label component into a PLYTextView. draw applies the base style: text color, size,
 * font, weight, padding and gravity. updateText builds the text asynchronously: it picks the intro
 * or regular text for the component's plan, fills countdown and plan tags, then adds whole-text
 * strike and underline spans and per-range highlight spans. A countdown job, started from setup
 * and onDisplayed, calls updateText on the main thread once a second until onHidden or onDestroy
 * cancels it. draw also rebuilds the text when the component state has changed since the last
 * draw.
 */
package io.fenteno.views.template.children

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import io.fenteno.common.CountdownHelper
import io.fenteno.common.FontHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPlan
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.models.Font
import io.fenteno.views.template.models.Highlight
import io.fenteno.views.template.models.HighlightRange
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYTextView

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LabelView(
    override val context: Context,
    override val component: Label
) : ChildView<Label>(context, component) {

    override val view: PLYTextView = PLYTextView(context)

    /**
     * Holds the running countdown ticker. startCountdown reads it to avoid starting a second one,
     * and onHidden and onDestroy cancel it.
     */
    private var countdownJob: Job? = null

    private fun addPlanToEvents(plan: PLYPlan) {
        PLYEvent.addPlan(plan)
    }

    /**
     * Every span for a highlight uses the same range: the clickable span first, then font, color,
     * strike, underline and alignment. A highlight without a range gets no spans, but its action
     * still switches the view to link movement below.
     */
    private fun applyHighlights(label: Label, spannable: Spannable) {
        label.highlights?.forEach { highlighted ->

            highlighted.range?.let { range ->
                setClickableSpan(spannable, highlighted, range)

                // set highlight color to transparent
                view.highlightColor = Color.parseColor("#00FFFFFF")

                highlighted.style().font?.let { font ->
                    setHighlightFont(font, spannable, range)
                }

                highlighted.style().color?.let { color ->
                    setSpan(spannable, ForegroundColorSpan(parseColor(color, Color.BLACK)), range.start, range.end)
                }

                if (highlighted.style().strike != null) {
                    setSpan(spannable, StrikethroughSpan(), range.start, range.end)
                }

                if (highlighted.style().underline != null) {
                    setSpan(spannable, UnderlineSpan(), range.start, range.end)
                }

                // "right" maps to ALIGN_OPPOSITE, which is right in left-to-right text but left in
                // right-to-left text. Any other value falls back to ALIGN_NORMAL.
                highlighted.style().alignment?.let { alignment ->
                    when (alignment) {
                        "center" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                        "right" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
                        else -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                    }.let {
                        setSpan(spannable, it, range.start, range.end)
                    }
                }
            }

            if (highlighted.action != null) {
                // Necessary because we are using clickable span in highlights
                view.movementMethod = LinkMovementMethod.getInstance()

                if (context.getDeviceType() == "TV") {
                    handleFocusForTv(label)
                    // The label stays focusable unless its alpha is exactly 0 or focusable is
                    // explicitly false. A null focusable counts as focusable.
                    componentView.isFocusable = !(label.style().alpha == 0.0f || label.focusable == false)
                    componentView.isFocusableInTouchMode = !(label.style().alpha == 0.0f || label.focusable == false)
                }
            }
        }
    }

    /**
     * Countdown tags are replaced before plan tags, so the plan-tag parser sees text that already
     * holds the countdown values.
     */
    private suspend fun computeText(text: String, plan: PLYPlan?): Spannable {
        return SpannableStringBuilder().apply {
            append(
                fillProductInfo(
                    if (component.countdownDate != null) withCountdown(text) else text,
                    plan
                )
            )
        }
    }

    /**
     * A null text becomes an empty string rather than null.
     */
    private suspend fun fillProductInfo(text: String?, plan: PLYPlan?): String {
        return text?.let {
            PlanTagHelper.parse(plan, it)
        } ?: ""
    }

    /**
     * onClick reads the action at click time and runs it in a coroutine. updateDrawState clears
     * the link color, background and underline, so the clickable range shows only the styles set
     * by the highlight.
     */
    private fun setClickableSpan(spannable: Spannable, highlighted: Highlight, range: HighlightRange) {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                highlighted.action?.let { safeAction ->
                    launch { startAction(safeAction) }
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.linkColor = Color.parseColor("#00FFFFFF")
                ds.bgColor = Color.parseColor("#00FFFFFF")
                ds.isUnderlineText = false
            }
        }
        setSpan(spannable, clickableSpan, range.start, range.end)
    }

    private fun setHighlightFont(
        font: Font,
        spannable: Spannable,
        range: HighlightRange
    ) {
        font.size?.let {
            // The true flag makes the size density-independent. toInt truncates, so 14.7 becomes
            // 14 dip.
            val sizeSpan = AbsoluteSizeSpan(it.toInt(), true)
            setSpan(spannable, sizeSpan, range.start, range.end)
        }

        font.weight?.let {
            // TypefaceSpan with a Typeface argument exists only from API 28. Older versions map
            // only "italic" and "bold" to a StyleSpan and leave any other weight to the view's own
            // typeface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setSpan(spannable, TypefaceSpan(FontHelper.getTypeFace(font.weight, view)), range.start, range.end)
            } else {
                when (font.weight) {
                    "italic" -> Typeface.ITALIC
                    "bold" -> Typeface.BOLD
                    else -> null // not use and fallback on parent
                }?.let { type ->
                    setSpan(spannable, StyleSpan(type), range.start, range.end)
                }
            }
        }

    }

    /**
     * With the default bounds the style covers the whole text. INCLUSIVE_EXCLUSIVE means text
     * inserted at the span's start joins the span, while text inserted at its end does not.
     * Example: on a 10-character text, range 5..20 throws, and the retry applies 5..10.
     */
    private fun setSpan(
        spannable: Spannable,
        characterStyle: Any,
        start: Int = 0,
        end: Int = spannable.length
    ) {
        try {
            spannable.setSpan(
                characterStyle,
                start,
                end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } catch (indexOutOfBoundsException: IndexOutOfBoundsException) {
            // A range that runs past the text is clamped to the text length, so the style still
            // reaches the last character. A start past the end is clamped too.
            spannable.setSpan(
                characterStyle,
                minOf(start, spannable.length),
                spannable.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            PLYLogger.d("Unable to apply ${characterStyle::class.java.simpleName} in range $start to $end so we apply until end of text", indexOutOfBoundsException)
        } catch (exception: Exception) {
            // Any other failure is logged, and that style is left off the text.
            PLYLogger.e("Unable to apply ${characterStyle::class.java.simpleName}", exception)
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        startCountdown()
    }

    override fun onHidden() {
        super.onHidden()
        // Cancelling leaves the job inactive, so the next onDisplayed starts a new ticker.
        countdownJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownJob?.cancel()
    }

    private fun startCountdown() {
        if (component.countdownDate == null)
            return

        // Both setup and onDisplayed call this, and the guard keeps them from starting two
        // tickers.
        if (countdownJob?.isActive == true)
            return

        // The delay runs on the Default dispatcher and the text is updated on Main. The first
        // refresh comes one second after start, because setup already set the initial text.
        countdownJob = launch(Dispatchers.Default) {

            while(isActive) {
                // Wait 1 second before each countdown change
                delay(1000)

                withContext(Dispatchers.Main) {
                    updateText()
                }
            }
        }
    }

    private fun withCountdown(text: String): String {
        var countdownText = text
        // Each CountdownTag is applied in enum order, and each pass works on the result of the
        // previous one.
        CountdownHelper.CountdownTag.values().forEach {
            countdownText = CountdownHelper.parse(it, component.countdownDate, countdownText)
        }

        return countdownText
    }

    @SuppressLint("RtlHardcoded")
    override fun draw() {
        super.draw()
        with(component.style()) {
            // Only the normal state resets the color to black, before any style color overrides
            // it.
            if (component.state == ComponentState.normal) {
                // Default text color and alignment
                view.setTextColor(Color.BLACK)
                view.gravity = Gravity.CENTER
            }

            this.color?.let {
                val textColor = parseColor(it, Color.BLACK)
                view.setTextColor(textColor)
            }

            this.font?.size?.let {
                // TextView.textSize takes a value in scaled pixels.
                view.textSize = it
            }

            this.font?.name?.let { name ->
                if (name.isNotEmpty()) {
                    // The font loads asynchronously. When it resolves, it replaces whatever
                    // typeface the view has at that point, including one set from the weight
                    // below, and it turns off the extra font padding.
                    launch {
                        FontHelper.applyFont(
                            name,
                            context
                        )?.let { typeface ->
                            view.typeface = typeface
                            view.includeFontPadding = false
                        }
                    }
                }
            }

            this.font?.weight?.let { weight ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    view.typeface =  FontHelper.getTypeFace(weight, view)
                } else {
                    view.typeface =  FontHelper.getTypeFaceBeforeAndroidP(weight, view)
                }
            }

            (padding ?: component.defaultStyle()?.padding)?.let {
                // The padding falls back to the default style's value. A value of zero or less
                // leaves the current padding as it is. Otherwise the same converted value is
                // applied to all four sides.
                if (it > 0f) {
                    view.setPaddingRelative(it.px.roundToInt(),
                        it.px.roundToInt(),
                        it.px.roundToInt(),
                        it.px.roundToInt()
                    )
                }
            }

            // "left" and "right" are absolute, while "start", "end", "natural" and "unnatural"
            // follow the layout direction. A null or unknown alignment centers the text.
            view.gravity = when(alignment ?: component.defaultStyle()?.alignment) {
                "left" -> Gravity.LEFT or Gravity.CENTER_VERTICAL
                "right" -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
                "center" -> Gravity.CENTER
                "unnatural", "end" -> Gravity.END or Gravity.CENTER_VERTICAL
                "natural", "start" -> Gravity.START or Gravity.CENTER_VERTICAL
                else -> Gravity.CENTER
            }

            // refresh the text when the state changed
            if (previousState != null) {
                // No refresh happens on the first draw, when previousState is null. After that,
                // the text is rebuilt only when the state differs from the previous one.
                if (previousState != component.state)
                    updateText()
            }
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // The text is built before the countdown starts, so the label has content before the first
        // tick.
        updateText()
        startCountdown()
    }
    
    /**
     * Returns the launched Job. Each call rebuilds the whole spannable, so no spans carry over
     * from an earlier text.
     */
    fun updateText() = launch {
        val plan = component.plan()
        plan?.let {
            addPlanToEvents(plan)
        }

        // The intro text is used only when it is non-blank, a plan exists and that plan has an
        // intro offer. For example, a plan with no intro offer shows the regular text even when an
        // intro text is set.
        val rawText = if (!component.introText.isNullOrBlank() && plan != null && plan.hasIntroOffer())
            component.introText
        else
            component.text

        val spannable = computeText(
            rawText ?: "",
            plan
        )

        if (component.style().strike != null)
            // Whole-text strike and underline are added before the highlights, so highlight spans
            // are layered over them.
            setSpan(spannable, StrikethroughSpan())

        if (component.style().underline != null)
            setSpan(spannable, UnderlineSpan())

        applyHighlights(component, spannable)

        view.text = spannable

        // Keeps the label multi-line, so long or tag-expanded text wraps instead of being cut to
        // one line.
        view.isSingleLine = false
    }
}
