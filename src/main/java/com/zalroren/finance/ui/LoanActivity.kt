/*
 * Shows one loan's details: the hero balance card, links to the agreement and passbook, the next
 * or overdue EMI, the terms, the EMI schedule and the payments received. `load` fetches the loan
 * JSON into `data`, and `render` rebuilds every section from that cached object. The schedule
 * toggle calls only `render`, so it never refetches. `onRestart` calls `load` again, so the screen
 * picks up payments made while it was hidden.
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

class LoanActivity : Screen() {
    /**
     * The `!!` throws on first access, which is the fetch in `load`, if the activity was started
     * without an "id" extra.
     */
    private val loanId by lazy { intent.getStringExtra("id")!! }
    private var data: JSONObject? = null
    /**
     * Keeps its value across re-renders and reloads; it is only flipped by the schedule header
     * button.
     */
    private var showAll = false

    /**
     * The footer is pinned after `render`, and only when status is not "completed", so a missing
     * summary or status still shows the Pay EMI button.
     */
    override fun load() {
        safely {
            data = api.getData("/api/me/loans/$loanId")
            render()
            val status = data?.optJSONObject("summary")?.let { str(it, "status") }
            if (status != "completed") pinFooter(
                button("Pay EMI", B.GOLD, R.drawable.ic_rupee) {
                    startActivity(Intent(this@LoanActivity, PayActivity::class.java).putExtra("id", loanId))
                }
            )
        }
    }

    /**
     * Reloads whenever the user comes back, for example from PayActivity, so that new payments
     * appear.
     */
    override fun onRestart() {
        super.onRestart()
        load()
    }

    private fun render() {
        // Does nothing until `load` has stored data; the schedule toggle relies on this cached
        // copy.
        val d = data ?: return
        val s = d.optJSONObject("summary") ?: JSONObject()
        val terms = d.optJSONObject("terms") ?: JSONObject()
        val device = d.optJSONObject("device")
        // A device loan is titled by brand and model joined with a space; otherwise loanType
        // "Business" gives "Business loan", and a missing loanType gives "Personal loan".
        val title = device?.let { listOfNotNull(str(it, "brand"), str(it, "model")).joinToString(" ") }
            ?: (str(terms, "loanType") ?: "Personal") + " loan"
        setTitle(title, if (str(s, "status") == "completed") "Paid off" else "Loan details")

        val paid = s.optInt("instalmentsPaid")
        // Clamped to at least 1, so with no instalment count the card reads "0 of 1 EMIs paid"
        // rather than "0 of 0".
        val total = s.optInt("instalmentsTotal").coerceAtLeast(1)
        // This flag turns the hero card and the next-due box to the late colours.
        val overdue = num(s, "overdueAmount") > 0

        // Hero balance card.
        val hero = vbox(22).apply {
            background = rounded(if (overdue) col(R.color.late) else col(R.color.ink), 24)
            addView(text(if (str(s, "status") == "completed") "Fully repaid" else "Left to repay", T.MUTED, col(R.color.on_ink_muted)))
            addView(margins(text(rupees(num(s, "totalOutstanding")), T.DISPLAY, Color.WHITE), 4))
            addView(margins(text("of ${rupees(num(s, "totalPayable"))} in all. Paid so far ${rupees(num(s, "totalPaid"))}.", T.BODY, col(R.color.on_ink_muted)), 4))
            addView(margins(hbox().apply {
                addView(View(context).apply { background = rounded(col(R.color.gold_light), 4) },
                    LinearLayout.LayoutParams(0, dp(10), paid.toFloat().coerceAtLeast(0.001f)).apply { marginEnd = dp(3) })
                addView(View(context).apply { background = rounded(0x44FFFFFF, 4) },
                    LinearLayout.LayoutParams(0, dp(10), (total - paid).toFloat().coerceAtLeast(0.001f)))
            }, 18))
            addView(margins(text("$paid of $total EMIs paid, ${s.optInt("progressPercent")}%", T.SMALL, Color.WHITE), 8))
        }

        val body = mutableListOf<View>(hero)
        // Agreement, passbook and guarantor.
        sheet(8).apply {
            // Only loans without a device get the agreement link.
            if (device == null) {
                addView(row("Loan agreement", "Read, sign and save as PDF", R.drawable.ic_list) {
                    AgreementActivity.open(this@LoanActivity, "loan", loanId)
                })
                addView(divider())
            }
            addView(row("Passbook", "Every payment with its balance · download PDF", R.drawable.ic_book) {
                PassbookActivity.open(this@LoanActivity, "loan", loanId)
            })
            // A missing "signed" reads as false, so the row then says "to sign the agreement".
            d.optJSONObject("guarantor")?.let { g ->
                addView(divider())
                addView(row("Guarantor",
                    listOfNotNull(str(g, "name"), str(g, "relation"),
                        if (!g.optBoolean("signed")) "to sign the agreement" else "signed").joinToString(" · "),
                    R.drawable.ic_people))
            }
        }.let { body += margins(it, 12) }

        // Next due.
        val next = s.optJSONObject("nextDue")
        // When overdue, the box shows overdueAmount and days late instead of the next instalment's
        // amount and date.
        if (next != null) {
            val box = hbox().apply {
                background = rounded(if (overdue) col(R.color.late_wash) else col(R.color.gold_wash), 20)
                setPadding(dp(18), dp(16), dp(18), dp(16))
            }
            box.addView(weight(vbox().apply {
                addView(text(if (overdue) "Overdue now" else "Next EMI", T.SMALL, col(if (overdue) R.color.late else R.color.ink)))
                addView(text(if (overdue) rupees(num(s, "overdueAmount")) else rupees(num(next, "amount")), T.TITLE, col(if (overdue) R.color.late else R.color.ink)))
                addView(text(
                    if (overdue) "${s.optInt("daysPastDue")} days late. Please pay at the shop."
                    else "EMI ${next.optInt("instalmentNo")}, due ${shortDate(str(next, "dueDate"))}",
                    T.MUTED))
            }, 1f))
            body += margins(box, 12)
        }

        // Terms.
        body += sectionTitle("Loan terms")
        body += sheet(16).apply {
            setPadding(dp(16), dp(4), dp(16), dp(4))
            kv("Amount lent", rupees(num(terms, "principal")), true)
            // The down payment row is left out when the value is zero or absent.
            if (num(terms, "downPayment") > 0) kv("Down payment", rupees(num(terms, "downPayment")))
            kv("Monthly EMI", rupees(num(s, "emiAmount")), true)
            val rate = num(terms, "interestRate")
            val mode = str(terms, "interestMode")
            // Any mode other than "flat" or "fixed", including a missing one, is labelled reducing
            // balance.
            kv("Interest", "$rate% a year, " + when (mode) {
                "flat" -> "flat"
                "fixed" -> "fixed amount"
                else -> "reducing balance"
            })
            // The effective rate is shown only for flat interest.
            if (str(terms, "interestMode") == "flat") kv("Effective rate", "${num(terms, "effectiveRate")}% a year")
            kv("Months", "${terms.optInt("tenureMonths")}")
            kv("Started", shortDate(str(terms, "startDate")))
            kv("Last EMI", shortDate(str(terms, "endDate")))
            // Only a late fee with a positive amount is listed. For a percent fee, 2.0 prints "2%
            // of the EMI" and 2.5 prints "2.5% of the EMI".
            terms.optJSONObject("lateFee")?.takeIf { num(it, "amount") > 0 }?.let { lf ->
                val v = if (str(lf, "type") == "percent")
                    "${num(lf, "amount").let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() }}% of the EMI"
                else rupees(num(lf, "amount"))
                kv("Late fee", v)
                if (lf.optInt("graceDays") > 0) kv("Grace period", "${lf.optInt("graceDays")} days after the due date")
            }
            d.optJSONObject("lateFees")?.takeIf { num(it, "outstanding") > 0 }?.let {
                kv("Late fees to pay", rupees(num(it, "outstanding")), true)
            }
            // The IMEI row appears only for device loans that carry one.
            device?.let { str(it, "imei")?.let { imei -> kv("Phone IMEI", imei) } }
        }

        // Schedule.
        val schedule = d.optJSONArray("schedule") ?: JSONArray()
        // `getJSONObject` throws if any schedule entry is not an object.
        val items = (0 until schedule.length()).map { schedule.getJSONObject(it) }
        val unpaid = items.filter { str(it, "status") != "paid" }
        // Collapsed, the list shows only unpaid rows. If all 12 are paid, it falls back to the
        // last three, instalments 10 to 12.
        val shown = if (showAll) items else unpaid.ifEmpty { items.takeLast(3) }
        // The button label counts every instalment; tapping it flips `showAll` and redraws from
        // the cached data.
        body += sectionTitle("EMI schedule", wrap(button(if (showAll) "Hide paid" else "Show all ${items.size}", B.QUIET) {
            showAll = !showAll; render()
        }))
        body += sheet(8).apply {
            setPadding(dp(14), dp(2), dp(14), dp(2))
            shown.forEachIndexed { i, r ->
                if (i > 0) addView(divider())
                // Each row is checked against the first unpaid entry of `items`, so at most one
                // row, the earliest unpaid in array order, is marked as next.
                addView(instalment(r, r == unpaid.firstOrNull()))
            }
        }

        // Payments received.
        val payments = d.optJSONArray("payments") ?: JSONArray()
        // The payments section is skipped entirely when nothing has been received.
        if (payments.length() > 0) {
            body += sectionTitle("Payments received")
            body += sheet(8).apply {
                setPadding(dp(14), dp(2), dp(14), dp(2))
                for (i in 0 until payments.length()) {
                    val p = payments.getJSONObject(i)
                    if (i > 0) addView(divider())
                    addView(hbox().apply {
                        setPadding(0, dp(12), 0, dp(12))
                        addView(weight(vbox().apply {
                            addView(text(rupees(num(p, "amount")), T.STRONG))
                            // A payment without a method is labelled cash.
                            addView(text("${shortDate(str(p, "receivedAt"))}, ${str(p, "method") ?: "cash"}", T.MUTED))
                        }, 1f))
                        // Only positive components are listed, one per line; with none, the
                        // right-hand text is empty.
                        val parts = mutableListOf<String>()
                        if (num(p, "principal") > 0) parts += "Loan ${rupees(num(p, "principal"))}"
                        if (num(p, "interest") > 0) parts += "Interest ${rupees(num(p, "interest"))}"
                        if (num(p, "penalty") > 0) parts += "Late fee ${rupees(num(p, "penalty"))}"
                        addView(text(parts.joinToString("\n"), T.SMALL).apply { gravity = Gravity.END })
                    })
                }
            }
        }

        body += text("Pay your EMI at the JMF shop. Payments show here once the shop records them.", T.SMALL).apply {
            gravity = Gravity.CENTER
        }.let { margins(it, 18) }
        // Sections appear in the order they were added to `body`.
        show(*body.toTypedArray())
    }

    private fun instalment(r: JSONObject, isNext: Boolean): LinearLayout = hbox().apply {
        setPadding(0, dp(12), 0, dp(12))
        val status = str(r, "status")
        // A paid row is never overdue and an "overdue" row always is. Any other status is overdue
        // only when its due date is past, e.g. daysUntil -3. An unreadable date defaults to 1 and
        // counts as not overdue.
        val overdue = when (status) { "paid" -> false; "overdue" -> true; else -> (daysUntil(str(r, "dueDate")) ?: 1) < 0 }
        addView(text(r.optInt("instalmentNo").toString(), T.STRONG,
            col(if (status == "paid") R.color.ok else if (overdue) R.color.late else R.color.ink)).apply {
            gravity = Gravity.CENTER
            // Background priority is paid, then overdue, then next, then plain.
            background = rounded(col(when {
                status == "paid" -> R.color.ok_wash; overdue -> R.color.late_wash
                isNext -> R.color.gold_wash; else -> R.color.paper }), 100)
            layoutParams = LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(12) }
        })
        addView(weight(vbox().apply {
            addView(text(shortDate(str(r, "dueDate")), T.STRONG))
            addView(text("Loan ${rupees(num(r, "principal"))}, interest ${rupees(num(r, "interest"))}" +
                if (num(r, "penalty") > 0) ", late fee ${rupees(num(r, "penalty"))}" else "", T.SMALL))
        }, 1f))
        addView(vbox().apply {
            gravity = Gravity.END
            // Paid rows show the paid amount. Other rows show outstanding when it is above zero,
            // else the EMI, so an untouched upcoming row shows its EMI.
            addView(text(rupees(if (status == "paid") num(r, "paid")
                else num(r, "outstanding").takeIf { it > 0 } ?: num(r, "emi")), T.STRONG).apply { gravity = Gravity.END })
            // Overdue is checked before "partial", so a part-paid instalment past its date shows
            // Overdue.
            addView(margins(wrap(when {
                status == "paid" -> chip("Paid", R.color.ok, R.color.ok_wash)
                overdue -> chip("Overdue", R.color.late, R.color.late_wash)
                status == "partial" -> chip("Part paid", R.color.due, R.color.due_wash)
                isNext -> chip("Next", R.color.due, R.color.due_wash)
                else -> chip("Upcoming", R.color.muted, R.color.setup_wash)
            }), 4))
        })
    }
}
