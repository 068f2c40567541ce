package com.zalroren.finance.ui

import android.content.res.ColorStateList
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.finance.R
import org.json.JSONObject

/**
 * Pay an EMI or add money to a deposit: the customer pays JMF by UPI or bank transfer outside
 * the app, then tells JMF here which account it was for, how much, and the UTR/reference, so JMF
 * can check it. Opens on the account named by the "id" extra, else on the next payment's loan.
 */
class PayActivity : Screen() {

    /** kind ("loan" or "deposit"), id, and the account's JSON from the portfolio. */
    private var accounts: List<Triple<String, String, JSONObject>> = emptyList()
    private var chosen: Triple<String, String, JSONObject>? = null
    private var method = "UPI"
    private lateinit var amount: TextInputEditText
    private lateinit var reference: TextInputEditText

    override fun build() {
        setTitle("Pay", "UPI or bank transfer")
        swipe.isEnabled = false
        pinFooter(button("I have paid", B.GOLD, R.drawable.ic_check) { send() })
    }

    override fun load() = safely {
        val portfolio = api.getData("/api/me/portfolio")
        val payTo = api.getData("/api/settings/payments")
        // Loans and handsets are both paid as "loan"; the list keeps that order, with deposits
        // last.
        accounts = listOf("loans", "handsets", "deposits").flatMap { key ->
            val a = portfolio.optJSONArray(key)
            (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
                // A fixed deposit is paid once, at opening, so it takes no further money (as DepositActivity).
                .filter { if (key == "deposits") it.str("status") == "Active" && it.str("paymentType") != "OneTime"
                    else Standing.of(it) != Standing.CLOSED }
                .map { Triple(if (key == "deposits") "deposit" else "loan", it.getString("id"), it) }
        }
        // An "id" extra wins; without one, the loan of the next payment is chosen.
        val wanted = intent.getStringExtra("id") ?: portfolio.optJSONObject("nextPayment")?.str("loanId")
        // An id that matches no open account falls back to the first one.
        chosen = accounts.find { it.second == wanted } ?: accounts.firstOrNull()
        render(payTo)
    }

    /** What a loan asks for now (the overdue amount, else the next EMI), or a deposit's instalment. */
    private fun due(a: Triple<String, String, JSONObject>): Double {
        val j = a.third
        if (a.first == "deposit") return j.num("instalment")
        // Overdue first, then the next due amount if it is above 0, else the plain EMI.
        return j.num("overdueAmount").takeIf { it > 0 }
            ?: j.optJSONObject("nextDue")?.num("amount")?.takeIf { it > 0 } ?: j.num("emi")
    }

    /** An amount as typed: 4728 or 4727.74. */
    private fun plain(x: Double) = java.math.BigDecimal.valueOf(x).stripTrailingZeros().toPlainString()

    private fun render(payTo: JSONObject) {
        if (accounts.isEmpty()) {
            clearFooter()
            return show(emptyState(this, "Nothing to pay", "You have no open loan or deposit to pay into."))
        }
        val form = sheet(14)
        form.addView(text("Paying into", T.STRONG))
        // This listener reads amount, set below; it only fires on a later pick, by which time
        // amount exists.
        form.addView(form.choice(accounts.map { a ->
            "${a.third.str("title") ?: if (a.first == "loan") "Loan" else "Deposit"} · ${due(a).rupees()}"
        }, accounts.indexOf(chosen)) { i ->
            chosen = accounts[i]
            amount.setText(plain(due(accounts[i])))
        })
        amount = form.input("Amount you paid (₹)",
            android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
        // Fills in the amount due for the account opened on, before any pick.
        chosen?.let { amount.setText(plain(due(it))) }
        form.addView(text("How you paid", T.STRONG).margins(top = 8))
        val methods = listOf("UPI", "Bank transfer")
        form.addView(form.choice(methods, methods.indexOf(method)) { method = methods[it] })
        reference = form.input("UTR / reference number", android.text.InputType.TYPE_CLASS_TEXT)

        val to = sheet(16).apply {
            setPadding(dp(16), dp(4), dp(16), dp(4))
            kv("UPI ID", payTo.str("upiId"), true)
            kv("Pay to", payTo.str("payeeName"))
            kv("Bank", payTo.str("bankName"))
            kv("Account name", payTo.str("accountName"))
            kv("Account number", payTo.str("accountNo"), true)
            kv("IFSC", payTo.str("ifsc"))
        }
        show(sectionTitle("Pay JMF"), to,
            text("Pay by UPI or bank transfer, then tell JMF below. JMF checks it and records it on your account.", T.MUTED)
                .margins(top = 8),
            sectionTitle("Tell JMF"), form)
    }

    private fun send() {
        val account = chosen ?: return say("Choose the account you paid into")
        val paid = amount.text?.toString()?.toDoubleOrNull() ?: 0.0
        if (paid <= 0) return say("Enter the amount you paid")
        val ref = reference.text?.toString()?.trim().orEmpty()
        // A reference must have at least 6 characters after trimming.
        if (ref.length < 6) return say("Enter the UTR or reference of your payment")
        safely {
            val r = api.post("/api/me/payments", JSONObject()
                .put("kind", account.first).put("accountId", account.second)
                .put("amount", paid).put("method", method).put("reference", ref))
            say(r.optString("message", "Payment sent"))
            finish()
        }
    }
}

/** Adds an outlined text field to this box and returns its editor. */
internal fun LinearLayout.input(hint: String, type: Int): TextInputEditText {
    val layout = TextInputLayout(context, null, com.google.android.material.R.attr.textInputOutlinedStyle)
    // Built from the layout's themed context so the editor takes the outlined style.
    val edit = TextInputEditText(layout.context).apply { inputType = type; textSize = 16f }
    layout.hint = hint
    layout.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
    layout.setBoxStrokeColorStateList(ColorStateList.valueOf(context.col(R.color.ink)))
    layout.addView(edit)
    addView(layout.margins(top = 6, bottom = 6))
    return edit
}

/** One choice among [options], as radio buttons; [onPick] gets the index picked. */
internal fun LinearLayout.choice(options: List<String>, selected: Int, onPick: (Int) -> Unit): RadioGroup =
    RadioGroup(context).apply {
        options.forEachIndexed { i, label ->
            addView(RadioButton(context).apply {
                id = android.view.View.generateViewId()
                text = label
                textSize = 15f
                // Set before the listener is attached, so the preset choice does not call onPick.
                isChecked = i == selected
                buttonTintList = ColorStateList.valueOf(context.col(R.color.ink))
            })
        }
        // Reports the picked button's position, not its id; a cleared group passes -1, finds no
        // view and calls nothing.
        setOnCheckedChangeListener { g, id -> g.findViewById<android.view.View>(id)?.let { onPick(g.indexOfChild(it)) } }
    }
