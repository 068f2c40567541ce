/*
 * Builds a read-only screen for one deposit account from a single JSON reply. load fetches the
 * account by the id taken from the launching Intent, then reads the reply's "account",
 * "projection", "nominee" and "transactions" parts. Each section is built as a view and added to a
 * list, and show receives the whole list once at the end, so the order of appends is the order on
 * screen. The payment, agreement and passbook screens it opens all get the same deposit id.
 */
package com.zalroren.finance.ui

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zalroren.finance.R
import org.json.JSONArray
import org.json.JSONObject

class DepositActivity : Screen() {
    /**
     * Lazy, so the Intent is read only when load first needs it; the !! throws if the Intent
     * carries no "id" extra.
     */
    private val depositId by lazy { intent.getStringExtra("id")!! }

    override fun load() = safely {
        // This one request supplies every section below; nothing else is fetched for this screen.
        val j = api.getData("/api/me/deposits/$depositId")
        // A reply without an account object falls back to an empty one, so every field lookup
        // below reads from an empty object instead.
        val a = j.optJSONObject("account") ?: JSONObject()
        // Left nullable so the whole maturity section can be skipped when the reply has no
        // projection.
        val projection = j.optJSONObject("projection")
        // The subtitle shows the rate only for an Active account, for example "7.5% a year"; any
        // other status shows the status text itself.
        setTitle(str(a, "accountType") ?: "Deposit",
            if (str(a, "status") == "Active") "${num(a, "interestRate")}% a year" else str(a, "status"))

        // A fixed deposit takes no further payments, so only other active accounts
        // get a pinned Add money button.
        if (str(a, "status") == "Active" && str(a, "accountType") != "Fixed Deposit") {
            pinFooter(button(this, "Add money", B.GOLD, R.drawable.ic_add) {
                // PayActivity gets the id under the same "id" key this screen reads.
                startActivity(Intent(this, PayActivity::class.java).putExtra("id", depositId))
            })
        }

        // Balance first, on a gold wash.
        val hero = vbox(this, 22)
        hero.background = rounded(hero.context, col(R.color.gold_light), 24)
        hero.addView(text(hero.context, "Balance today", T.SMALL, col(R.color.ink)))
        hero.addView(text(hero.context, rupees(num(a, "balance")), T.DISPLAY, col(R.color.ink)).margins(4))
        hero.addView(text(hero.context, "Interest earned ${rupees(num(a, "interestAccrued"))}", T.BODY,
            col(R.color.ink)).margins(6))
        // The hero is always the first block; the sections below are appended after it in display
        // order.
        val blocks = mutableListOf<View>(hero)

        // A suspended account says so, with the shop's own reason when there is one.
        if (str(a, "status") == "Suspended") {
            val frozen = vbox(this, 18)
            frozen.background = rounded(frozen.context, col(R.color.late_wash), 20)
            frozen.addView(text(frozen.context, "This account is on hold", T.STRONG, col(R.color.late)))
            // The reason line is added only when the field is present; the heading and the advice
            // are always shown.
            str(a, "suspendedReason")?.let {
                frozen.addView(text(frozen.context, it, T.BODY, col(R.color.ink)).margins(4))
            }
            frozen.addView(text(frozen.context,
                "You can't add or take out money until Larkfield lifts the hold. Your balance and its interest are safe. Please contact the shop.",
                T.SMALL).margins(6))
            blocks += frozen.margins(12)
        }

        blocks += sheet(this, 8).apply {
            addView(row(context, "Deposit agreement", "Read, sign and save as PDF", R.drawable.ic_list) {
                AgreementActivity.open(this@DepositActivity, "deposit", depositId)
            })
            addView(divider(context))
            addView(row(context, "Passbook", "Every entry with its balance · download PDF",
                R.drawable.ic_book) { PassbookActivity.open(this@DepositActivity, "deposit", depositId) })
            addView(divider(context))
            val nominee = j.optJSONObject("nominee")
            // The fallback text covers only a missing nominee object. A nominee with a name but no
            // relation shows the name alone, and one with neither shows an empty string.
            addView(row(context, "Nominee",
                nominee?.let { listOfNotNull(str(it, "name"), str(it, "relation")).joinToString(" · ") }
                    ?: "None named. Ask Larkfield to add one.", R.drawable.ic_people))
        }.margins(12)

        // What the account pays out at maturity. Two bars compare what is paid in
        // with the interest on top.
        if (projection != null && projection.optBoolean("projectable")) {
            val paid = num(projection, "totalInvested")
            val interest = num(projection, "interestEarned")
            blocks += sectionTitle("At maturity")
            val forecast = vbox(this, 20)
            forecast.background = rounded(forecast.context, col(R.color.ink), 24)
            forecast.addView(text(forecast.context, "On ${shortDate(str(projection, "maturityDate"))} you'll get",
                T.MUTED, col(R.color.on_ink_muted)))
            forecast.addView(text(forecast.context, rupees(num(projection, "maturityValue")), T.DISPLAY,
                Color.WHITE).margins(4))

            val bar = hbox(forecast.context)
            // Both bars have zero width and a weight, so they share the row in the ratio paid to
            // interest. For example, 10000 paid and 2500 interest gives 80% and 20%. The 0.001
            // floor keeps a zero or negative figure from producing a zero weight.
            bar.addView(View(bar.context).apply {
                background = rounded(context, 0x66FFFFFF, 4)
            }, LinearLayout.LayoutParams(0, dp(10), paid.toFloat().coerceAtLeast(0.001f)).apply {
                marginEnd = dp(3)
            })
            bar.addView(View(bar.context).apply {
                background = rounded(context, col(R.color.gold_light), 4)
            }, LinearLayout.LayoutParams(0, dp(10), interest.toFloat().coerceAtLeast(0.001f)))
            forecast.addView(bar.margins(16))

            val legend = hbox(forecast.context)
            legend.addView(vbox(legend.context).apply {
                addView(text(context, "You pay in", T.SMALL, col(R.color.on_ink_muted)))
                addView(text(context, rupees(paid), T.STRONG, Color.WHITE))
            }.weight(1f))
            legend.addView(vbox(legend.context).apply {
                gravity = Gravity.END
                addView(text(context, "Interest", T.SMALL, col(R.color.gold_light)))
                addView(text(context, "+${rupees(interest)}", T.STRONG, col(R.color.gold_light)))
            })
            forecast.addView(legend.margins(10))

            // The assumption is stated, because the figure depends on it.
            val rate = num(projection, "interestRate")
            // The default only changes the wording of the note; the figures above come straight
            // from the projection.
            val cpd = str(projection, "compounding") ?: "quarterly"
            forecast.addView(text(forecast.context,
                "Worked out at $rate% a year, compounded $cpd, if every payment is made on time.",
                T.SMALL, col(R.color.on_ink_muted)).margins(12))
            blocks += forecast
        }

        blocks += sectionTitle("Account")
        val details = sheet(this, 16)
        details.setPadding(dp(16), dp(4), dp(16), dp(4))
        kv(details, "Type", str(a, "accountType"))
        // Only plans with repeat payments show what to put away.
        val due = num(a, "instalment")
        // Both one-time spellings are excluded. A missing paymentType passes this check and is
        // shown as monthly.
        if (due > 0 && str(a, "paymentType") !in setOf("OneTime", "One-time")) {
            // Any value other than Daily or Weekly, including an unknown or missing one, reads
            // "every month".
            val cadence = when (str(a, "paymentType")) {
                "Daily" -> "every day"
                "Weekly" -> "every week"
                else -> "every month"
            }
            kv(details, "You save", "${rupees(due)} $cadence", true)
        }
        kv(details, "Interest rate", "${num(a, "interestRate")}% a year")
        kv(details, "Opened", shortDate(str(a, "openDate")))
        // A missing maturity date gets its own text, while the opening date is passed to shortDate
        // as read.
        kv(details, "Matures", str(a, "maturityDate")?.let { shortDate(it) } ?: "No fixed date")
        if (num(a, "minimumBalance") > 0) kv(details, "Minimum balance", rupees(num(a, "minimumBalance")))
        // Only worth the room if there is something to say.
        if (a.optInt("missedInstalments") > 0) {
            kv(details, "Missed payments", a.optInt("missedInstalments").toString())
        }
        blocks += details

        val tx = j.optJSONArray("transactions") ?: JSONArray()
        blocks += sectionTitle("Statement")
        val statement = sheet(this, 8)
        statement.setPadding(dp(14), dp(2), dp(14), dp(2))
        // With no entries only this message is shown, and the loop below runs zero times.
        if (tx.length() == 0) statement.addView(
            text(statement.context, "No deposits yet. Pay at the shop or to the Larkfield agent to start saving.",
                T.MUTED).apply {
                setPadding(0, dp(14), 0, dp(14))
            })
        for (i in 0 until tx.length()) {
            val e = tx.getJSONObject(i)
            // Any direction other than "credit", including a missing one, is treated as money
            // going out.
            val paidIn = str(e, "direction") == "credit"
            // A divider comes before every entry but the first, so dividers sit only between
            // entries.
            if (i > 0) statement.addView(divider(statement.context))
            val entry = hbox(statement.context)
            entry.setPadding(0, dp(12), 0, dp(12))
            val sign = text(entry.context, if (paidIn) "+" else "\u2212", T.SECTION,
                col(if (paidIn) R.color.ok else R.color.late))
            sign.gravity = Gravity.CENTER
            sign.background = rounded(sign.context, col(if (paidIn) R.color.ok_wash else R.color.late_wash), 100)
            sign.layoutParams = LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(12) }
            entry.addView(sign)
            val describe = vbox(entry.context)
            // Known entry types get a plain label; any other type is shown capitalised.
            describe.addView(text(describe.context, when (str(e, "type")) {
                "interest_credit" -> "Interest added"
                "closure_payout" -> "Paid out on closing"
                "withdrawal" -> "Withdrawal"
                "deposit" -> "Deposit"
                "penalty" -> "Charge"
                else -> str(e, "type")?.replaceFirstChar { it.uppercase() } ?: "Entry"
            }, T.STRONG))
            // Missing parts are dropped, so an entry with a date but no mode shows only the date.
            describe.addView(text(describe.context,
                listOfNotNull(shortDate(str(e, "date")), str(e, "mode")).joinToString(", "), T.SMALL))
            entry.addView(describe.weight(1f))
            val figures = vbox(entry.context)
            figures.gravity = Gravity.END
            // Credits are drawn in the ok colour, while debits use plain ink rather than the late
            // colour of their badge.
            figures.addView(text(figures.context, "${if (paidIn) "+" else "\u2212"}${rupees(num(e, "amount"))}",
                T.STRONG, col(if (paidIn) R.color.ok else R.color.ink)))
            figures.addView(text(figures.context, "Balance ${rupees(num(e, "balanceAfter"))}", T.SMALL))
            entry.addView(figures)
            statement.addView(entry)
        }
        blocks += statement
        // All blocks are handed over in one call, in the order they were collected.
        show(*blocks.toTypedArray())
    }
}
