/*
 * Shows the customer's loan and deposit requests, fetched from one endpoint and drawn as one
 * sorted list of cards, with footer buttons that open the apply screens. build only pins the
 * footer, while load fetches and redraws the list, and onRestart calls load again. Each card takes
 * its border, status chip and answer section from the request's status field. A pending card
 * offers a withdraw step: it asks for confirmation, posts a cancel and then reloads the list.
 */
package com.zalroren.finance.ui

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalroren.finance.R
import org.json.JSONObject

/**
 * "My requests" — every loan and deposit the customer has asked JMF to open,
 * and what JMF answered. /api/me/applications returns the lot.
 *
 * Nothing here is a promise until JMF says so: a request is a question, and
 * the answer — approved with the real terms, or rejected with JMF's reason —
 * comes later. A pending request can be withdrawn before JMF decides.
 */
class ApplicationsActivity : Screen() {

    override fun build() {
        // Apply buttons stay pinned to the footer.
        val apply = hbox()
        apply.addView(apply.context.button("Loan", B.GOLD, R.drawable.ic_add) {
            startActivity(Intent(this, ApplyLoanActivity::class.java))
        }.weight(1f).margins(0, 0, 0, 8))
        apply.addView(apply.context.button("Deposit", B.PRIMARY, R.drawable.ic_add) {
            startActivity(Intent(this, ApplyDepositActivity::class.java))
        }.weight(1f))
        pinFooter(apply)
    }

    // Rebuilt on return, so a request made meanwhile shows up.
    override fun onRestart() {
        super.onRestart()
        load()
    }

    override fun load() {
        safely {
            val r = api.getData("/api/me/applications")
            // One list for both kinds, pending first, then newest first.
            val all = buildList {
                for (key in listOf("loans", "deposits")) {
                    val arr = r.optJSONArray(key) ?: continue
                    for (i in 0 until arr.length()) add(arr.getJSONObject(i))
                }
            }.sortedWith(
                compareBy<JSONObject> { it.str("status") != "pending" }
                    .then(CreatedAtDescending())
            )

            // Counts pending requests for the subtitle, and passes null when there are none. For
            // example, two pending requests give "2 waiting for JMF".
            val waiting = all.count { it.str("status") == "pending" }
            setTitle("My requests", if (waiting > 0) "$waiting waiting for JMF" else null)

            // An empty list shows the empty state and leaves the safely block early, so show is
            // never called with zero cards.
            if (all.isEmpty()) {
                show(emptyState("No requests yet",
                    "Ask JMF for a loan or to open a deposit. You'll see JMF's answer here."))
                return@safely
            }
            // Each request becomes one card, and the array is spread into show's vararg parameter.
            show(*all.map { card(it).margins(0, 12) }.toTypedArray())
        }
    }

    private fun card(a: JSONObject): View = vbox(18).apply {
        val isLoan = a.str("kind") == "loan"
        val status = a.str("status")
        // The border colour follows the status: approved uses ok and rejected uses late. Pending,
        // cancelled and any other status fall to the neutral line colour.
        background = context.rounded(col(R.color.surface), 20, col(when (status) {
            "approved" -> R.color.ok
            "rejected" -> R.color.late
            else -> R.color.line
        }))

        addView(context.hbox().apply {
            // The icon marks the kind: rupee for a loan, store for a deposit.
            addView(ImageView(context).apply {
                setImageResource(if (isLoan) R.drawable.ic_rupee else R.drawable.ic_store)
                setColorFilter(col(R.color.ink))
                background = context.rounded(col(R.color.gold_wash), 12)
                setPadding(dp(9), dp(9), dp(9), dp(9))
                layoutParams = LinearLayout.LayoutParams(dp(42), dp(42)).apply { marginEnd = dp(12) }
            })
            addView(context.vbox().apply {
                // A loan with no loanType is titled "Personal loan". A deposit shows its
                // accountType string unchanged.
                addView(context.text(
                    if (isLoan) "${a.str("loanType") ?: "Personal"} loan"
                    else a.str("accountType"), T.STRONG))
                addView(context.text(
                    "Asked ${a.str("createdAt").shortDate()}", T.SMALL))
            }.weight(1f))
            // Any status other than approved, rejected or cancelled gets the Waiting chip,
            // including "pending" and unknown values.
            addView(when (status) {
                "approved" -> context.chip("Approved", R.color.ok, R.color.ok_wash)
                "rejected" -> context.chip("Not approved", R.color.late, R.color.late_wash)
                "cancelled" -> context.chip("Withdrawn", R.color.muted, R.color.setup_wash)
                else -> context.chip("Waiting", R.color.due, R.color.due_wash)
            })
        })

        // The amount asked.
        addView(context.text(a.num("amount").rupees(), T.TITLE).margins(12))

        // optInt returns 0 when tenureMonths is absent. A deposit's paymentType maps to a
        // frequency phrase, and an unknown or missing value reads "every month". The tenure suffix
        // is added only when it is positive. For example, Weekly with 12 gives "every week for 12
        // months", while Weekly with 0 gives just "every week".
        addView(context.text(when {
            isLoan -> "asked over ${a.optInt("tenureMonths")} months"
            else -> {
                val freq = when (a.str("paymentType")) {
                    "Daily" -> "every day"
                    "Weekly" -> "every week"
                    "OneTime" -> "one-time deposit"
                    else -> "every month"
                }
                val tenure = a.optInt("tenureMonths")
                freq + if (tenure > 0) " for $tenure months" else ""
            }
        }, T.MUTED))

        // What JMF answered — the terms it gave, or why it said no.
        when (status) {
            "approved" -> {
                addView(context.vbox(14).apply {
                    background = context.rounded(col(R.color.ok_wash), 14)
                    // Loans and deposits read different fields here. A loan uses approvedAmount,
                    // interestRate and approvedTenure, which may differ from what was asked. A
                    // deposit uses only approvedRate.
                    addView(context.text(
                        if (isLoan) "JMF approved ${a.num("approvedAmount").rupees()} " +
                            "at ${a.num("interestRate")}% for ${a.optInt("approvedTenure")} months."
                        else "Opened at ${a.num("approvedRate")}% a year.",
                        T.BODY, col(R.color.ok)))
                    a.str("decisionNote")?.let { note ->
                        addView(context.text(note, T.MUTED).margins(4))
                    }
                }.margins(12))
                // The link button is added only when the created account's id is present. That id
                // is passed on as the "id" extra.
                val destId = a.str(if (isLoan) "loanId" else "savingsId")
                // Opens the loan or deposit account JMF created.
                if (destId != null) addView(context.button(
                    if (isLoan) "See the loan" else "See the account",
                    B.PRIMARY) {
                    startActivity(Intent(this@ApplicationsActivity,
                        if (isLoan) LoanActivity::class.java
                        else DepositActivity::class.java).putExtra("id", destId))
                }.margins(12))
            }
            "rejected" -> addView(context.vbox(14).apply {
                background = context.rounded(col(R.color.late_wash), 14)
                addView(context.text("Reason", T.SMALL, col(R.color.late)))
                // This fallback text appears when a rejection carries no decisionNote.
                addView(context.text(a.str("decisionNote")
                    ?: "JMF didn't give a reason. Please ask at the shop.", T.BODY))
            }.margins(12))
            "pending" -> {
                addView(context.text("JMF is reviewing this. You'll see the answer here.", T.SMALL).margins(10))
                // Only while pending.
                addView(context.button("Withdraw request", B.QUIET) {
                    val kind = a.str("kind"); val id = a.str("id")
                    MaterialAlertDialogBuilder(this@ApplicationsActivity)
                        .setTitle("Withdraw this request?")
                        .setPositiveButton("Withdraw") { _, _ ->
                            safely {
                                // The kind and id come from this card, and the cancel path is
                                // built from them. After the post, the reply's message is shown.
                                // load then redraws the list, so the withdrawn card leaves the
                                // pending group and the waiting count drops.
                                val r = api.post("/api/me/applications/$kind/$id/cancel", JSONObject())
                                say(r.optString("message"))
                                load()
                            }
                        }
                        .setNegativeButton("Keep it", null).show()
                }.wrap())
            }
        }
    }
}
