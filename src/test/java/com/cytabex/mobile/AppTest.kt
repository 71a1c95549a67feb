package com.cytabex.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.BookingApiStub

/**
 * Starts the app as its host does, against a fresh stand-in of the booking API on 127.0.0.1. ApiClient
 * reads its base URL once, so every test reuses the port the first one took.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private lateinit var api: BookingApiStub
    lateinit var activity: MainActivity

    @Before
    fun startApp() {
        api = BookingApiStub.fromFile()
        val port = System.getProperty("cytabex.baseUrl")?.let { URI(it).port } ?: 0
        System.setProperty("cytabex.baseUrl", api.start(port))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopApi() = api.stop()

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun title(): String = view<MaterialToolbar>(R.id.topToolbar).title.toString()

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** Runs the main looper's due tasks; fails if they keep posting more, as an endless layout loop does. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(10_000) { if (looper.isIdle) return else looper.runOneTask() }
        throw AssertionError("The main looper never goes idle")
    }

    fun type(id: Int, value: String) = view<TextView>(id).setText(value)

    /** Taps the toolbar's "Entrar" action, as a user reaches the login screen. */
    fun openLogin() {
        val actions = ArrayList<View>()
        view<View>(R.id.topToolbar).findViewsWithText(actions, "Entrar", View.FIND_VIEWS_WITH_TEXT)
        actions.single().performClick()
        waitUntil("the login screen") { title() == "Entrar" }
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the stand-in. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            idle()
            if (runCatching(condition).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun waitForText(id: Int, part: String) = try {
        waitUntil("\"$part\"") { text(id).contains(part) }
    } catch (error: AssertionError) {
        throw AssertionError("${error.message}, but ${activity.resources.getResourceEntryName(id)} reads \"${text(id)}\"")
    }

    /** The texts of every row a RecyclerView shows, one string a row. */
    fun rows(id: Int): List<String> {
        val recycler = view<RecyclerView>(id)
        return (0 until recycler.childCount).map { index -> texts(recycler.getChildAt(index)).joinToString(" | ") }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Saves what the screen shows to target/screens/NAME.png, for a person to look at. */
    fun screenshot(name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
