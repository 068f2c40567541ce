/*
 * Builds a form for asking JMF to open a deposit, keeps an estimate of what it grows to up to date
 * as the form changes, and posts the request. build lays out the kind choice, the amount, the
 * cadence radio group and the months field, and wires every change to recalc. recalc rebuilds the
 * estimate box from the current inputs through maturity. load fetches the yearly rate for each
 * kind and recalculates so the estimate uses it. send checks amount and months, posts kind,
 * amount, payment type and tenure, then opens ApplicationsActivity.
 */
package com.zalroren.finance.ui

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.zalroren.finance.R
import org.json.JSONObject
import kotlin.math.pow

/**
 * Ask JMF to open a deposit, with a live estimate of what it grows to at JMF's rate,
 * compounded quarterly. A fixed deposit is paid once; the others every day, week or month.
 */
class ApplyDepositActivity : Screen() {

    /**
     * The order matters: the kind choice starts on index 0 and its callback maps the picked index
     * back through this list.
     */
    private val kinds = listOf("Recurring Deposit", "Fixed Deposit", "Savings")
    private val cadences = listOf("Daily", "Weekly", "Monthly")
    private var kind = kinds[0]
    /**
     * Must be one of cadences, since build selects its index as the starting radio button.
     */
    private var cadence = "Monthly"
    /** Yearly rates by kind, as the backend gives them. */
    private var rates = JSONObject()

    private lateinit var amount: TextInputEditText
    private lateinit var months: TextInputEditText
    private lateinit var cadenceBox: RadioGroup
    private lateinit var estimate: LinearLayout
    private lateinit var submit: MaterialButton

    override fun build() {
        setTitle("Open a deposit", "JMF will review your request")
        swipe.isEnabled = false
        val form = sheet(14)
        form.addView(text("What kind?", T.STRONG))
        form.addView(form.choice(kinds, 0) { kind = kinds[it]; recalc() })
        amount = form.input("Amount each time (₹)", InputType.TYPE_CLASS_NUMBER)
        form.addView(text("How often?", T.STRONG).margins(top = 8))
        // Kept in a field so recalc can hide it whenever Fixed Deposit is chosen.
        cadenceBox = form.choice(cadences, cadences.indexOf(cadence)) { cadence = cadences[it]; recalc() }
        form.addView(cadenceBox)
        months = form.input("For how many months?", InputType.TYPE_CLASS_NUMBER)
        // One watcher serves both fields, so every keystroke in either one rebuilds the estimate.
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = recalc()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        amount.addTextChangedListener(watcher)
        months.addTextChangedListener(watcher)
        estimate = vbox(padding = 20).apply { background = rounded(col(R.color.ink), 24) }
        body.addView(form)
        body.addView(estimate.margins(top = 18))
        submit = button("Send deposit request") { send() }
        pinFooter(submit)
        // This runs before load returns, while rates is still empty, so rate() reads 0 and the
        // first estimate shows no interest.
        recalc()
    }

    override fun load() = safely(showSpinner = false) {
        // A reply without "rates" falls back to an empty object, so every kind's rate then reads
        // as 0.
        rates = api.getData("/api/settings/deposits").optJSONObject("rates") ?: JSONObject()
        recalc()
    }

    /**
     * A fixed deposit is sent as OneTime whatever cadence is still selected; other kinds send the
     * cadence name.
     */
    private fun paymentType() = if (kind == "Fixed Deposit") "OneTime" else cadence
    private fun rate() = rates.num(kind)
    /**
     * Empty or unreadable text gives 0, which recalc and send both treat as not entered.
     */
    private fun amount() = amount.text?.toString()?.toDoubleOrNull() ?: 0.0
    private fun months() = months.text?.toString()?.toIntOrNull() ?: 0

    /**
     * What the deposit is worth after [tenure] months: each payment grows at [rate] a year,
     * compounded quarterly, for the time left until maturity.
     */
    private fun maturity(each: Double, tenure: Int, rate: Double, type: String): Pair<Double, Double> {
        // Payments over the tenure: 30 a month daily, and tenure*52/12 weekly with integer
        // division, so 5 months gives 260/12 = 21. Any other type, such as OneTime, is a single
        // payment.
        val count = when (type) { "Daily" -> tenure * 30; "Weekly" -> tenure * 52 / 12; "Monthly" -> tenure; else -> 1 }
        val years = tenure / 12.0
        // Payment k is made k*years/count years in, so it grows for the remaining years*4 quarters
        // at rate/400 each. For example, a fixed ₹10,000 at 8% for 12 months has count 1 and gives
        // 10000*1.02^4 ≈ 10,824.32.
        val grown = (0 until count).sumOf { k -> each * (1 + rate / 400).pow(4 * (years - k * years / count)) }
        // Returns the total paid in first and the grown value second.
        return each * count to grown
    }

    private fun recalc() {
        cadenceBox.visibility = if (kind == "Fixed Deposit") View.GONE else View.VISIBLE
        // Cleared first because recalc runs on every edit and each run rebuilds the whole box.
        estimate.removeAllViews()
        val each = amount(); val tenure = months()
        // Zero, negative or missing input shows the hint instead of an estimate.
        if (each <= 0 || tenure <= 0) {
            estimate.addView(text("Enter an amount and the months to see what it grows to.", T.BODY, col(R.color.on_ink_muted)))
            return
        }
        val (paidIn, grown) = maturity(each, tenure, rate(), paymentType())
        estimate.addView(text("After $tenure months you'd have about", T.MUTED, col(R.color.on_ink_muted)))
        estimate.addView(text(rupees(grown), T.DISPLAY, Color.WHITE).margins(top = 4))
        estimate.addView(text("You pay in ${rupees(paidIn)}, interest ${rupees(grown - paidIn)}", T.BODY, col(R.color.gold_light)))
        estimate.addView(text("Estimate at ${rate()}% a year, compounded quarterly, if every payment is made on time. " +
            "JMF confirms the rate when it approves.", T.SMALL, col(R.color.on_ink_muted)).margins(top = 10))
    }

    private fun send() {
        if (amount() <= 0) return say("Enter the amount")
        if (months() <= 0) return say("Enter for how many months")
        // Disabled while the request runs so a second tap can't send a duplicate; the finally
        // block re-enables it even when the post throws.
        submit.isEnabled = false
        safely {
            try {
                val r = api.post("/api/me/applications/deposit", JSONObject()
                    .put("account_type", kind).put("amount", amount())
                    .put("payment_type", paymentType()).put("tenure_months", months()))
                say(r.optString("message", "Request sent"))
                startActivity(Intent(this, ApplicationsActivity::class.java))
                finish()
            } finally { submit.isEnabled = true }
        }
    }
}
