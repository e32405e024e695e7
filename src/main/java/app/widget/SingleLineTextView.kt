/*
 * Text view held to one line, cut with an end ellipsis, at a size given in dp.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

@SuppressLint("ViewConstructor")
class SingleLineTextView(context: Context, fontSizeDp: Float) : AppCompatTextView(context) {

    init {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // COMPLEX_UNIT_DIP makes the size follow screen density but not the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp)
    }
}
