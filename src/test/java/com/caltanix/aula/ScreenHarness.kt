package com.caltanix.aula

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import com.caltanix.aula.stub.SchoolApiStub
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/**
 * Shared ground of the screen tests: the school API stand-in, started once and pointed at through
 * the app's settings, reset before each test; and small ways to drive the screens as a user does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenHarness {
    companion object {
        val stub: SchoolApiStub by lazy {
            SchoolApiStub.start(0).also {
                System.setProperty("caltanix.api_base_url", it.baseUrl())
                System.setProperty("caltanix.app_version_url", it.baseUrl() + "/app-version.json")
            }
        }

        const val STUDENT = "600000001"
        const val TEACHER = "600000002"
        val PASSWORDS = mapOf(
            STUDENT to "estudiante123", TEACHER to "profesor123", "600000003" to "admin123",
            "600000004" to "director123", "600000005" to "secretario123", "600000006" to "jefe123",
        )
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetStandIn() {
        stub.reset()
        setNetwork(true)
        // Each test has its own files folder, but FileProvider keeps the first one it saw.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // Loads the native graphics runtime on the test thread before any app thread draws, and
        // decodes a picture there: the first decodes on several app threads at once abort the JVM.
        File.createTempFile("warm-up", ".png").apply {
            outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            BitmapFactory.decodeFile(path)
            delete()
        }
    }

    /** Stores the session the way LoginActivity does after a successful sign-in. */
    fun signIn(phone: String) {
        SessionStore(context).saveLogin(ApiClient.login(phone, PASSWORDS.getValue(phone)))
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent.setClass(context, type)).setup().get()

    /** Follows the screen that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing was started")
        assertTrue("started ${intent.component}", intent.component?.className == type.name)
        return launch(type, intent)
    }

    /** Robolectric starts with no usable network; the tests run online unless they say otherwise. */
    fun setNetwork(online: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(manager)
        if (!online) {
            shadow.setActiveNetworkInfo(null)
            return
        }
        shadow.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadow.setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Runs the main looper until [condition] holds; background threads post their results there. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /** Waits until no OfflineLibrary run is under way (a run can outlive the test that started it). */
    fun libraryDone() = waitFor("the offline library to finish", 60_000) {
        !OfflineLibrary::class.java.getDeclaredField("syncing").apply { isAccessible = true }.getBoolean(null)
    }

    fun texts(root: View): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) found += view.text.toString()
            if (view is TextInputLayout && !view.hint.isNullOrBlank()) found += "[${view.hint}]"
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(root)
        return found
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun shows(activity: Activity, text: String): Boolean = texts(activity).any { it.contains(text) }

    fun waitForText(activity: Activity, text: String, timeoutMs: Long = 10_000) =
        waitFor("\"$text\" in ${texts(activity)}", timeoutMs) { shows(activity, text) }

    /** Finds the visible view showing [text] and clicks it, or the nearest clickable parent. */
    fun click(activity: Activity, text: String, exact: Boolean = false) {
        var target: View? = null
        fun walk(view: View) {
            if (target != null || view.visibility != View.VISIBLE) return
            if (view is TextView && (if (exact) view.text.toString() == text else view.text.contains(text))) target = view
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(activity.window.decorView)
        var view = target ?: error("no \"$text\" in ${texts(activity)}")
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
