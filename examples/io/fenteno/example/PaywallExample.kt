/*
 * Opens the paywall "premium_offer" in PLYActivity under Robolectric, with the SDK pointed at the
 * server BackendStub starts, and prints the paywall's labels and selected plan once it has loaded.
 * The API base URL and key are set before the activity exists, so the SDK's requests go to that
 * server from the first call. The test finds the PLYTemplateView in the activity's view tree,
 * idles the main looper in steps until loading finishes or ten seconds pass, reads the result and
 * then stops the server.
 */
package io.fenteno.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.ext.Fenteno
import io.fenteno.views.PLYActivity
import io.fenteno.views.template.PLYTemplateView
import io.fenteno.views.template.PLYViewController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import java.time.Duration

/** A host app showing the paywall "premium_offer" of the backend stand-in, then printing what it shows. */
@RunWith(RobolectricTestRunner::class)
class PaywallExample {
    @Test
    fun main() {
        val backend = BackendStub()
        // The URL that start() returns becomes the base of every PLYApi request, so it must be set
        // before the activity is built.
        Fenteno.apiBaseUrl = backend.start()
        Fenteno.apiKey = "test-api-key"
        val intent = PLYActivity.newIntent(RuntimeEnvironment.getApplication(), PLYActivity.Properties(presentationId = "premium_offer"))
        // setup() takes the activity through create, start and resume, so its view tree exists
        // when it is searched on the next line.
        val activity = Robolectric.buildActivity(PLYActivity::class.java, intent).setup().get()
        // first() throws NoSuchElementException when the activity shows no PLYTemplateView.
        val paywall = views(activity.window.decorView).filterIsInstance<PLYTemplateView>().first()
        // Runs the main looper until the paywall is loaded and its default plan selected.
        val end = System.currentTimeMillis() + 10_000
        // The loop ends after 10 000 ms even if loading has not finished; the labels printed then
        // come from the unloaded paywall and the plan may print as null.
        while (!(paywall.isLoaded && PLYViewController.current?.selectedPlanId != null) && System.currentTimeMillis() < end) {
            // idleFor moves Robolectric's clock 50 ms ahead and runs the main-looper tasks due by
            // then; the real sleep gives background work time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        views(paywall).filterIsInstance<TextView>().forEach { println("label: ${it.text}") }
        println("selected plan: ${PLYViewController.current?.selectedPlanId}")
        backend.stop()
    }

    /**
     * Walks the tree depth-first: the view itself, then each child's subtree in child order; a
     * view that is not a ViewGroup yields a list of one.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
