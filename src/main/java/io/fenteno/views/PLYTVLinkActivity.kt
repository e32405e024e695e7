/*
 * Shows a link's title and URL as large, centred white text on a black screen, with the views
 * built in code; newIntent supplies both strings as extras.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * A television has no browser to show a page: this screen shows the link's title and its URL, to
 * be opened on another device. Back closes it.
 */
class PLYTVLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title becomes an empty string, used both as the window title and as the first
        // line of text.
        val linkTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        title = linkTitle

        fun text(value: String, sizeSp: Float) = TextView(this).apply {
            text = value
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            // 12.px converts 12 dp to pixels with the system density, so at density 2.0 each
            // vertical pad is 24 px.
            setPadding(0, 12.px, 0, 12.px)
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            setPadding(48.px, 48.px, 48.px, 48.px)
            addView(text(linkTitle, 28f))
            // A missing URL shows as an empty line.
            addView(text(intent.getStringExtra(EXTRA_URL).orEmpty(), 22f))
        })
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYTVLinkActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }
}
