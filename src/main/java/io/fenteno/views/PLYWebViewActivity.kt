/*
 * Loads a URL into a WebView below a toolbar whose close icon finishes the activity. Back steps
 * through the page history before it leaves, and the WebView is destroyed with the activity.
 */
package io.fenteno.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** A web page inside the app, under a bar with its title and a close button. */
class PLYWebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL)
        // Without a URL there is nothing to load, so the activity closes before any view is built;
        // webView then stays uninitialized, which is why onBackPressed and onDestroy check
        // isInitialized.
        if (url == null) {
            finish()
            return
        }

        val toolbar = Toolbar(this).apply {
            setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
            setNavigationOnClickListener { finish() }
        }
        webView = WebView(this).apply {
            // Links open in this view rather than in a browser.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // A height of 0 with weight 1 gives the WebView all the height the toolbar leaves.
            addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The toolbar becomes the action bar before the title is set, so the title assigned next
        // shows in this toolbar.
        setSupportActionBar(toolbar)
        title = intent.getStringExtra(EXTRA_TITLE)
        webView.loadUrl(url)
    }

    @Deprecated("Back goes back in the page's history first")
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Destroying the WebView releases its resources; the check covers an activity that
        // finished early for lack of a URL.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYWebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
    }
}
