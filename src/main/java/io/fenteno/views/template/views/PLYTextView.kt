package io.fenteno.views.template.views

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/** The text view of a label. */
internal class PLYTextView(context: Context) : AppCompatTextView(context)
