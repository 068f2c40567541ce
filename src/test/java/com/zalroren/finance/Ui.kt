package com.zalroren.finance

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.finance.api.Api
import com.zalroren.finance.data.Session
import com.zalroren.finance.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.Host
import java.io.File
import java.time.Duration

/** Drives the app as a user would, against the backend stand-in. */
object Ui {
    const val PHONE = "9876543210"

    /** A fresh host and backend for each test. */
    fun setUp() {
        Host.install()
        Backend.start()
        // start() reuses a running server and keeps its state, so reset() is what gives each test
        // the seed data and no codes or tokens.
        Backend.reset()
    }

    /** Signs the seed customer in without the SMS step, as a finished sign-in leaves the session. */
    fun signIn(phone: String = PHONE) {
        // These tokens come straight from the backend, so later calls are accepted as they are
        // after a real sign-in.
        val (access, refresh) = Backend.tokensFor(phone)
        Session(RuntimeEnvironment.getApplication()).apply {
            accessToken = access; refreshToken = refresh; this.phone = phone
        }
    }

    /**
     * setup() takes the activity through create, start and resume until it is visible.
     */
    fun <A : Activity> launch(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    /** Starts the screen [from] asked for last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): Activity {
        // nextStartedActivity removes the intent, so each started screen can be followed only
        // once.
        val next = shadowOf(from).nextStartedActivity ?: error("Nothing was started")
        return launch(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    /**
     * Runs the main looper until [ok] holds, while the backend answers on its own threads; the
     * looper's clock keeps pace, so animations such as a Snackbar making way for the next one end.
     * The wait is counted in looper steps, not wall time, so a stall of the whole process can't end it early.
     */
    fun idleUntil(what: String = "the screen to settle", ok: () -> Boolean) {
        // 1000 steps of 15 ms give up to 15 s of looper time, plus at least 15 s of real sleep for
        // the backend threads.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15))
            if (ok()) return
            Thread.sleep(15)
        }
        fail("Timed out waiting for $what")
    }

    /** Every text the user can see, hints included. */
    fun texts(root: View): List<String> {
        // A hidden view hides its whole subtree, so the hidden views' children are never searched.
        if (root.visibility != View.VISIBLE) return emptyList()
        val mine = when (root) {
            is TextInputLayout -> listOfNotNull(root.hint?.toString())
            is TextView -> listOf(root.text.toString())
            else -> emptyList()
        }
        return mine + if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) } else emptyList()
    }

    fun texts(a: Activity) = texts(a.window.decorView)
    fun shows(a: Activity, s: String) = texts(a).any { s in it }

    /** Waits until [s] shows on [a]. */
    fun see(a: Activity, s: String) = idleUntil("\"$s\" on ${a.javaClass.simpleName}; it shows ${texts(a)}") { shows(a, s) }

    /** Every view under [root], hidden ones too. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Taps the view described as [label]: the bottom bar's cells and the title bar's action carry no text. */
    fun tapDescribed(a: Activity, label: String) {
        // Waits until the view is both described and clickable, since first() below throws when
        // nothing matches.
        idleUntil("\"$label\"") { views(a.window.decorView).any { it.contentDescription == label && it.isClickable } }
        views(a.window.decorView).first { it.contentDescription == label && it.isClickable }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps a home tile or row and opens the screen it starts. */
    fun fromHome(tile: String, main: Activity = launch(MainActivity::class.java)): Activity {
        tap(main, tile)
        return follow(main)
    }

    /** The text right after [label] on [a]. */
    fun after(a: Activity, label: String) = texts(a).let { it[it.indexOf(label) + 1] }

    /** The amount in a text such as "₹4,727.74". */
    fun money(s: String) = s.filter { it.isDigit() || it == '.' }.toDouble()

    /** The labels of the checked radio buttons. */
    fun checked(a: Activity) = views(a.window.decorView).filterIsInstance<RadioButton>().filter { it.isChecked }.map { it.text.toString() }

    /** What the backend answers now, as the app reads it. */
    fun read(path: String): JSONObject = runBlocking { Api(RuntimeEnvironment.getApplication()).getData(path) }

    /** Taps the nearest tappable view around the visible text [s]. */
    fun tap(a: Activity, s: String) {
        see(a, s)
        var v: View? = views(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == s }
            ?: views(a.window.decorView).first { it is TextView && it.isShown && s in it.text.toString() }
        // Climbs to the parents until one is clickable and enabled, so text inside a row taps the
        // row.
        while (v != null && !(v.isClickable && v.isEnabled)) v = v.parent as? View
        (v ?: error("Nothing tappable around \"$s\"")).performClick()
        // Runs the work that the click posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types into the field whose hint is [hint]. */
    fun type(a: Activity, hint: String, value: String) {
        val box = views(a.window.decorView).filterIsInstance<TextInputLayout>().firstOrNull { it.hint?.toString() == hint }
            ?: error("No field \"$hint\" in ${texts(a)}")
        // Fails when the layout has no EditText.
        box.editText!!.setText(value)
    }

    /** Draws the screen into a PNG, as the phone shows it. */
    fun screenshot(a: Activity, file: File) {
        val v = a.window.decorView
        // createBitmap throws on a zero width or height, which a view that has not been laid out
        // has.
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // target/ may not exist yet.
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
