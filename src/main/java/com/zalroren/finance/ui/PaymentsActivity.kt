/*
 * Shows the signed-in user's payments from /api/me/payments, with totals at the top and a history
 * list below. load fetches the list and splits it into pending and approved payments. It sets the
 * title, then shows either an empty state or two summary tiles plus one row per payment. tile
 * builds the summary boxes and row builds each history entry. onRestart calls load again so the
 * screen reflects new or updated payments.
 */
package com.zalroren.finance.ui

import android.view.Gravity
import com.zalroren.finance.R
import org.json.JSONObject

/** Payments made against the account, and whether they have been confirmed yet.
 *  Rejected payments are shown with the reason. */
class PaymentsActivity : Screen() {

    override fun build() {
        pinFooter(button("Pay now", B.GOLD, R.drawable.ic_rupee) {
            startActivity(android.content.Intent(this, PayActivity::class.java))
        })
    }

    override fun onRestart() {
        super.onRestart()
        // Reload when the activity comes back from being stopped, for example after returning from
        // PayActivity, so a newly submitted payment appears.
        load()
    }

    override fun load() {
        safely {
            val all = api.getList("/api/me/payments").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
            val pending = all.filter { it.str("status") == "pending" }
            // The subtitle appears only while at least one payment is pending; three pending
            // payments give a subtitle beginning with 3.
            setTitle("My payments", if (pending.isEmpty()) null
                else "${pending.size} being checked by Brightleaf")
            if (all.isEmpty()) {
                show(emptyState(
                    "No payments yet",
                    "Pay an EMI or add money to a deposit, and it shows here.",
                    "Pay now" to { startActivity(android.content.Intent(this@PaymentsActivity,
                        PayActivity::class.java)) },
                ))
                // Returning here skips the tiles and the history, so only the empty state is
                // shown.
                return@safely
            }

            val approved = all.filter { it.str("status") == "approved" }
            // Only approved payments count toward this total. Each one adds its approvedAmount
            // when that is positive, otherwise its entered amount. For example, amount 5000 with
            // approvedAmount 4800 adds 4800, while approvedAmount 0 adds 5000.
            val paid = approved.sumOf { it.num("approvedAmount").takeIf { n -> n > 0 } ?: it.num("amount") }

            show(
                hbox().apply {
                    addView(tile(paid.rupees(), "Recorded", R.color.ok).weight(1f).margins(end = 8))
                    addView(tile(pending.size.toString(), "Being checked",
                        if (pending.isEmpty()) R.color.muted else R.color.due).weight(1f))
                },
                sectionTitle("History"),
                sheet(8).apply {
                    setPadding(dp(14), dp(2), dp(14), dp(2))
                    for ((i, p) in all.withIndex()) {
                        // Dividers go only between rows, never above the first.
                        if (i > 0) addView(context.divider())
                        addView(row(p))
                    }
                },
            )
        }
    }

    private fun tile(value: String, label: String, colorRes: Int) =
        vbox(14).apply {
            background = context.rounded(col(R.color.surface), 16, col(R.color.line))
            addView(context.text(value, T.TITLE, col(colorRes)).apply { textSize = 20f })
            addView(context.text(label, T.SMALL))
        }

    private fun row(p: JSONObject) = vbox().apply {
        setPadding(0, dp(12), 0, dp(12))
        val status = p.str("status")
        addView(context.hbox().apply {
            addView(context.vbox().apply {
                addView(context.text(p.str("title"), T.STRONG))
                // The date uses paidOn, falling back to createdAt, and is followed by the method
                // and the reference prefixed with UTR. listOfNotNull drops null parts, so absent
                // fields leave no stray commas.
                addView(context.text(listOfNotNull(
                    (p.str("paidOn") ?: p.str("createdAt")).shortDate(),
                    p.str("method"),
                    p.str("reference")?.let { "UTR $it" },
                ).joinToString(", "), T.SMALL))
            }.weight(1f))
            addView(context.vbox().apply {
                gravity = Gravity.END
                val shown = p.num("approvedAmount").takeIf { it > 0 } ?: p.num("amount")
                addView(context.text(shown.rupees(), T.STRONG).apply { gravity = Gravity.END })
                // Any other status, including a missing one, shows as Checking.
                addView(when (status) {
                    "approved" -> context.chip("Recorded", R.color.ok, R.color.ok_wash)
                    "rejected" -> context.chip("Not accepted", R.color.late, R.color.late_wash)
                    else -> context.chip("Checking", R.color.due, R.color.due_wash)
                }.wrap().margins(top = 4))
            })
        })
        if (status == "rejected") {
            addView(context.text(p.str("decisionNote") ?: "Brightleaf couldn't confirm this payment. Please contact the shop.",
                T.SMALL, col(R.color.late)).also {
                it.background = it.context.rounded(col(R.color.late_wash), 10)
                it.setPadding(dp(10), dp(8), dp(10), dp(8))
            }.margins(top = 8))
        }
        if (status == "approved" && p.num("approvedAmount") > 0 && p.num("approvedAmount") != p.num("amount")) {
            addView(context.text("You entered ${p.num("amount").rupees()}; Brightleaf recorded ${p.num("approvedAmount").rupees()}.",
                T.SMALL).margins(top = 6))
        }
    }
}
