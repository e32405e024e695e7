package io.fenteno

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.views.template.PLYTemplateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaywallLoadTest : PaywallTestBase() {

    @Test
    fun layoutJoinsTheView() {
        val view = show(Bundle())
        assertNotNull(view.findViewById<FrameLayout>(R.id.content))
        assertNotNull(view.findViewById<ProgressBar>(R.id.contentLoadingProgress))
        assertNotNull(view.findViewById<ImageView>(R.id.buttonCloseTemplate))
    }

    @Test
    fun showsPresentationById() {
        val loaded = mutableListOf<Boolean>()
        val view = show(Bundle().apply {
            putParcelable("properties", PLYPresentationViewProperties(presentationId = "premium_offer"))
        })
        view.callbackPaywallLoaded = { loaded.add(it) }
        waitUntil { view.isLoaded }
        settle()
        assertEquals(listOf(true), loaded)
        assertTrue(texts(view).any { it.text.toString() == "Go Premium" })
        assertEquals(View.GONE, view.findViewById<ProgressBar>(R.id.contentLoadingProgress).visibility)
        assertEquals(View.VISIBLE, view.findViewById<ImageView>(R.id.buttonCloseTemplate).visibility)
        assertTrue(events.any { it is PLYEvent.PresentationViewed })
    }
}
