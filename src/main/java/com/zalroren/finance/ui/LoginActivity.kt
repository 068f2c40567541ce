/*
 * Builds a two-stage phone sign-in screen: the user first requests a one-time code, then verifies
 * it. The single main button calls submit. Until a send succeeds (codeSent) it goes to sendCode,
 * and afterwards to verify. The sendCode response sets isNew, which decides whether the name field
 * is shown, required and sent with the verification. The fields and layouts maps are filled by
 * field() during build() and serve every later read and visibility change. After verification, the
 * tokens and customer details go into session, then the task is cleared and the main screen
 * opened.
 */
package com.zalroren.finance.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.finance.R
import org.json.JSONObject

// Phone OTP sign-in; on success saves the session and opens the main screen.
// Unknown numbers get an account created, using the name from the form.
class LoginActivity : Screen() {
    override val showBack = false
    private lateinit var form: LinearLayout
    private lateinit var go: MaterialButton
    private lateinit var resend: MaterialButton
    private lateinit var note: TextView
    /**
     * Keyed by "phone", "name" and "code". An unknown key gives null, so the ?. calls that follow
     * do nothing.
     */
    private val fields = LinkedHashMap<String, TextInputEditText>()
    private val layouts = LinkedHashMap<String, TextInputLayout>()
    /**
     * Set true on the first successful send and never reset, so after that the main button only
     * verifies.
     */
    private var codeSent = false
    /**
     * Overwritten on every send, including resends, from the server's reply.
     */
    private var isNew = false
    private var timer: CountDownTimer? = null

    private fun field(key: String, hint: String, type: Int, max: Int? = null, prefix: String? = null) {
        val layout = TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle)
        val edit = TextInputEditText(layout.context).apply {
            // Adds the text class only when no class bits are set. For example,
            // TYPE_TEXT_FLAG_CAP_WORDS becomes a capitalised text field, while TYPE_CLASS_PHONE is
            // kept as is.
            inputType = if ((type and InputType.TYPE_MASK_CLASS) == 0) type or InputType.TYPE_CLASS_TEXT else type
            textSize = 17f
            // Every field starts with Next; build() later switches phone and code to Done.
            imeOptions = EditorInfo.IME_ACTION_NEXT
            max?.let { filters = arrayOf(InputFilter.LengthFilter(it)) }
        }
        fields[key] = edit
        layouts[key] = layout
        layout.apply {
            this.hint = hint
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            boxBackgroundColor = col(R.color.surface)
            setBoxStrokeColorStateList(ColorStateList.valueOf(col(R.color.ink)))
            setBoxCornerRadii(dp(14).toFloat(), dp(14).toFloat(), dp(14).toFloat(), dp(14).toFloat())
            prefix?.let { this.prefixText = it }
            addView(edit)
        }
        form.addView(layout.margins(bottom = 12))
    }

    /**
     * Returns "" for a missing key or an empty box, so the length checks in verify need no null
     * handling.
     */
    private fun typed(key: String) = fields[key]?.text?.toString()?.trim() ?: ""

    // Ten clean digits regardless of +91/spaces/dashes pasted into the box.
    private fun phone() = typed("phone").filter { it.isDigit() }.takeLast(10)

    override fun build() {
        bar.visibility = View.GONE
        swipe.isEnabled = false
        body.gravity = Gravity.CENTER_HORIZONTAL
        body.setPadding(dp(24), dp(48), dp(24), dp(24))

        body.addView(ImageView(this).apply {
            setImageResource(R.drawable.jmf_logo_round)
            layoutParams = LinearLayout.LayoutParams(dp(92), dp(92))
        })
        body.addView(text("Kestrel Money", T.DISPLAY).apply { gravity = Gravity.CENTER }.margins(top = 18))
        body.addView(text("Your savings and loans, in one place.", T.MUTED).apply {
            gravity = Gravity.CENTER; textSize = 15f
        }.margins(top = 6, bottom = 24))

        form = vbox().also { body.addView(it) }
        field("phone", "Mobile number", InputType.TYPE_CLASS_PHONE, 10, prefix = "+91")
        field("name", "Your full name", InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field("code", "Code from the SMS", InputType.TYPE_CLASS_NUMBER, 8)
        layouts["name"]?.visibility = View.GONE
        layouts["code"]?.visibility = View.GONE
        // Only phone and code submit from the keyboard, because each is the last visible field in
        // its stage; name keeps Next so focus moves on to the code.
        listOf("phone", "code").forEach { k ->
            fields[k]?.imeOptions = EditorInfo.IME_ACTION_DONE
            fields[k]?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
            }
        }

        go = button("Send code") { submit() }
        body.addView(go.margins(top = 18))
        resend = button("Resend code", B.QUIET) { sendCode() }.apply { visibility = View.GONE }
        body.addView(resend.margins(top = 6))
        note = text(
            "New to Kestrel Money? Enter your number: we'll create your account. " +
                "Bought a phone on EMI from a Kestrel shop? Use the same number.",
            T.MUTED,
        ).apply { gravity = Gravity.CENTER }
        body.addView(note.margins(top = 16))
    }

    override fun load() {}

    /**
     * Stops the countdown so no further tick updates the resend button after the screen is gone.
     */
    override fun onDestroy() { timer?.cancel(); super.onDestroy() }

    private fun submit() = if (!codeSent) sendCode() else verify()

    private fun sendCode() {
        // Accepts exactly ten digits with a leading 6–9. For example, 9876543210 passes and
        // 5123456789 is rejected.
        if (!phone().matches(Regex("^[6-9]\\d{9}$"))) {
            say("Enter your 10-digit mobile number"); return
        }
        // Both buttons stay disabled while the request runs to prevent a duplicate send; the
        // finally block re-enables go either way.
        go.isEnabled = false
        resend.isEnabled = false
        safely(showSpinner = false) {
            try {
                val data = api.post(
                    "/api/auth/otp/send",
                    JSONObject().put("phone", phone()).put("app", "finance"),
                )
                say(data.optString("message", "Code sent"))
                // True only when a "data" object exists and its isNew is true; a missing field
                // counts as an existing user.
                isNew = data.optJSONObject("data")?.optBoolean("isNew") == true
                codeSent = true
                // Locks the number so verify posts the same phone the code was sent to.
                fields["phone"]?.isEnabled = false
                layouts["name"]?.visibility = if (isNew) View.VISIBLE else View.GONE
                layouts["code"]?.visibility = View.VISIBLE
                // Clears any code typed for an earlier send.
                fields["code"]?.setText("")
                (if (isNew) fields["name"] else fields["code"])?.requestFocus()
                go.text = if (isNew) "Create account" else "Sign in"
                note.text = if (isNew)
                    "Welcome! Tell us your name and enter the code to create your account."
                else
                    "Wrong number? Close and reopen the app to change it."
                startResendTimer()
            } catch (e: Exception) {
                // A send that fails starts no countdown, so resend is offered again at once.
                resend.isEnabled = true; throw e
            } finally { go.isEnabled = true }
        }
    }

    // 30s countdown before the code can be resent.
    private fun startResendTimer() {
        resend.visibility = View.VISIBLE
        // Cancels a countdown still running from an earlier send so only one drives the button.
        timer?.cancel()
        timer = object : CountDownTimer(30_000, 1_000) {
            override fun onTick(ms: Long) {
                resend.isEnabled = false
                // Shows whole seconds rounded up. For example, 29 990 ms left shows "30s" and 950
                // ms shows "1s".
                resend.text = "Resend code in ${ms / 1_000 + 1}s"
            }
            override fun onFinish() {
                resend.isEnabled = true
                resend.text = "Resend code"
            }
        }.also { it.start() }
    }

    private fun verify() {
        // The name is required only for new accounts, with at least 2 characters after trimming.
        if (isNew && typed("name").length < 2) { say("Enter your full name"); return }
        // The code must have at least 4 characters; the input filter caps it at 8.
        if (typed("code").length < 4) { say("Enter the code from the SMS"); return }
        val body = JSONObject().put("phone", phone()).put("app", "finance").put("code", typed("code"))
        if (isNew) body.put("name", typed("name"))
        go.isEnabled = false
        go.text = if (isNew) "Creating…" else "Signing in…"
        safely(showSpinner = false) {
            try {
                // getJSONObject throws if "data" is absent, so the session is left untouched and
                // the finally block still runs.
                val data = api.post("/api/auth/otp/verify", body).getJSONObject("data")
                // Falls back to a "token" key when access_token is missing or blank.
                session.accessToken = data.optString("access_token").ifBlank { data.optString("token") }
                // refresh_token is required: getString throws when it is absent.
                session.refreshToken = data.getString("refresh_token")
                session.name = data.optJSONObject("customer")?.str("name")
                session.phone = data.optJSONObject("customer")?.str("phone")
                // Clearing the task means Back from the main screen cannot return to this sign-in
                // screen.
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            } finally {
                go.isEnabled = true
                // Also runs on failure, restoring the stage's label so the user can try again.
                go.text = if (isNew) "Create account" else "Sign in"
            }
        }
    }
}
