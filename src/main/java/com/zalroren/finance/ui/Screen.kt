package com.zalroren.finance.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.zalroren.finance.R
import com.zalroren.finance.api.Api
import com.zalroren.finance.api.ApiError
import com.zalroren.finance.api.SignedOut
import com.zalroren.finance.data.Session

import kotlinx.coroutines.launch

/**
 * The screen chrome every screen shares. A title bar (back + title +
 * a single action slot), a pull-to-refresh body that's safe to fill with builder
 * views, and a shared error handler — SignedOut sends the user back to login.
 */
abstract class Screen : AppCompatActivity() {
    val api by lazy { Api(this) }
    protected val session by lazy { Session(this) }

    protected lateinit var root: LinearLayout
    protected lateinit var body: LinearLayout
    protected lateinit var swipe: SwipeRefreshLayout
    protected lateinit var footer: android.widget.FrameLayout
    protected lateinit var bar: LinearLayout

    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var actionSlot: LinearLayout

    /** Whether the title bar shows a back button; subclasses may override. */
    open val showBack: Boolean = true

    /** Fill the screen content; called after build() and again on pull-to-refresh. */
    abstract fun load()

    /** Override to lay out views once, before the first load(). */
    open fun build() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view is built, so the early return leaves lateinit views unset; no later
        // step may run on that path. LoginActivity is exempt, or it would relaunch itself forever.
        if (!session.isSignedIn && this !is LoginActivity) { toLogin(); return }

        root = vbox().apply { setBackgroundColor(col(R.color.paper)) }

        // — title bar —
        bar = hbox().apply {
            setPadding(dp(12), dp(10), dp(12), dp(6))
            if (showBack) addView(ImageButton(context).apply {
                setImageResource(R.drawable.ic_back)
                background = context.rounded(col(R.color.surface), 12, col(R.color.line))
                contentDescription = "Back"
                layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(12) }
                setOnClickListener { finish() }
            })
            addView(context.vbox().apply {
                titleView = context.text("", T.TITLE).also { it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END }
                subtitleView = context.text("", T.MUTED).also { it.visibility = View.GONE; it.maxLines = 1 }
                addView(titleView); addView(subtitleView)
            }.weight(1f))
            actionSlot = context.hbox().also { addView(it) }
        }
        root.addView(bar)

        // — body, pull-to-refresh —
        body = vbox().apply { setPadding(dp(16), dp(8), dp(16), dp(28)) }
        swipe = SwipeRefreshLayout(this).apply {
            setColorSchemeResources(R.color.ink)
            addView(NestedScrollView(context).apply {
                // Lets a short body stretch to the full height, so pull-to-refresh still works
                // when there is little content.
                isFillViewport = true
                addView(body, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            })
            // Pull-to-refresh calls load() again, so load() must replace content (as show() does)
            // rather than append to it.
            setOnRefreshListener { load() }
        }
        // Height 0 with weight 1 makes the refresh body take whatever the bar and footer leave, so
        // the footer stays pinned instead of scrolling away.
        root.addView(swipe, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        footer = android.widget.FrameLayout(this)
        root.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(root)
        // Pad the chrome off the system bars and the IME.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val i = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // Padding the root, not the body, keeps the bar, body and footer all clear of the
            // status bar, navigation bar and keyboard; the insets pass on unconsumed.
            v.setPadding(i.left, i.top, i.right, i.bottom); insets
        }
        // build() runs once before the first load(), so views made there exist when load() fills
        // them.
        build()
        load()
    }

    fun setTitle(title: String, subtitle: String? = null) {
        titleView.text = title
        subtitleView.text = subtitle
        // A null or blank subtitle hides the line, so the title sits alone without an empty gap.
        subtitleView.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /** Replace the single trailing action in the title bar. */
    fun setAction(@DrawableRes icon: Int, description: String, onClick: () -> Unit) {
        // Only one action is ever kept; calling again replaces the old button rather than adding
        // another.
        actionSlot.removeAllViews()
        actionSlot.addView(ImageButton(this).apply {
            setImageResource(icon)
            background = context.rounded(col(R.color.surface), 12, col(R.color.line))
            contentDescription = description
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginStart = dp(8) }
            setOnClickListener { onClick() }
        })
    }

    /** Wrap suspend work: shows the spinner, routes errors, clears the spinner. */
    fun safely(showSpinner: Boolean = true, block: suspend () -> Unit) {
        // The spinner turns on at once; the finally block always clears it, even after an error or
        // a redirect to login.
        if (showSpinner) swipe.isRefreshing = true
        lifecycleScope.launch {
            // SignedOut must be caught before ApiError and Exception, or a signed-out error would
            // only show a message instead of clearing the session.
            try { block() }
            catch (e: SignedOut) { toLogin() }
            catch (e: ApiError) { say(e.message ?: "Something went wrong") }
            catch (e: Exception) { say("Something went wrong: ${e.message}") }
            finally { swipe.isRefreshing = false }
        }
    }

    fun say(message: String) = Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()

    fun toLogin() {
        // Clearing the session first means the new task's LoginActivity starts signed out; the two
        // flags drop every screen below it, so back cannot return here.
        session.clear()
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** Replace the scrolling body's content. */
    fun show(vararg views: View) {
        body.removeAllViews()
        views.forEach { body.addView(it) }
    }

    /** A section title with an optional trailing view. */
    fun sectionTitle(title: String, trailing: View? = null): LinearLayout = hbox().apply {
        setPadding(dp(2), dp(22), dp(2), dp(8))
        addView(context.text(title, T.SECTION).weight(1f))
        trailing?.let { addView(it) }
    }

    /** Remove the pinned footer view and its styling. */
    fun clearFooter() {
        // Resets the padding and background that pinFooter set, so an empty footer takes no
        // height.
        footer.removeAllViews(); footer.setPadding(0, 0, 0, 0); footer.background = null
    }

    /** Pin a view to the foot of the screen on a padded surface background. */
    fun pinFooter(view: View) {
        footer.removeAllViews()
        footer.setPadding(dp(16), dp(10), dp(16), dp(14))
        footer.setBackgroundColor(col(R.color.surface))
        footer.addView(view, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
