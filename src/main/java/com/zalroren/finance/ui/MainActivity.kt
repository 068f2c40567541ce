/*
 * Fetches the customer's portfolio, pending requests and unsigned agreements, plus the profile
 * when that tab is showing, and keeps them in nullable fields. It then draws one of four tabs from
 * that cached JSON. The bottom bar sets the tab and re-renders, except that opening Profile with
 * nothing cached fetches the profile first. load() refreshes everything and renders without
 * animation, and each tab's render function builds a fresh list of views and passes it to show in
 * one call. Once per process an opening curtain covers the window and is told to lift when the
 * first load ends, whether it succeeds or fails.
 */
package com.zalroren.finance.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.zalroren.finance.R
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shell after sign-in: a bottom bar with four tabs.
 */
class MainActivity : Screen() {

    /**
     * Declared in the same order as the four items added to the nav bar, because a tapped index is
     * mapped back with Tab.values()[i]; reordering either side would open the wrong tab.
     */
    private enum class Tab { HOME, LOANS, SAVINGS, PROFILE }

    override val showBack = false
    /**
     * The selected tab starts at HOME for each new instance and is kept across load() and every
     * re-render.
     */
    private var tab = Tab.HOME
    /**
     * Null until the first portfolio fetch succeeds; while it is null every helper below returns
     * empty lists and the Home card reads its totals from an empty object.
     */
    private var portfolio: JSONObject? = null
    // Requests sent to JMF, grouped by kind, each with its status.
    private var applications: JSONObject? = null
    // Agreements still waiting for a signature, ours or the guarantor's.
    private var unsigned: List<JSONObject> = emptyList()
    /**
     * Cleared in onRestart and by the profile Refresh action, so the next visit to the Profile tab
     * fetches it again.
     */
    private var profile: JSONObject? = null
    /**
     * Assigned in build(), so nothing may read it before build() has run.
     */
    private lateinit var nav: NavBar

    /**
     * Adds the four-tab bar and, on the first build in this process, lays the opening curtain over
     * the window.
     */
    override fun build() {
        body.setPadding(dp(16), dp(8), dp(16), dp(16))

        // The bar reports the tapped index. Opening Profile with no cached profile calls only
        // loadProfile, which renders with animation itself, so the tab is never drawn twice for
        // one tap.
        nav = NavBar(this) { i ->
            tab = Tab.values()[i]
            if (tab == Tab.PROFILE && profile == null) loadProfile() else render(animate = true)
        }
        // Order here must match the Tab enum: index 0 is HOME and index 3 is PROFILE.
        nav.add("Home", R.drawable.ic_home)
        nav.add("Loans", R.drawable.ic_rupee)
        nav.add("Savings", R.drawable.ic_store)
        nav.add("Profile", R.drawable.ic_person)
        root.addView(nav)

        // The opening animation, drawn over the whole window, once per process.
        if (!curtainShown) {
            // The flag is set before the curtain plays, so an instance created later in the same
            // process skips the curtain entirely.
            curtainShown = true
            val curtain = OpeningCurtain(this)
            (window.decorView as ViewGroup).addView(curtain, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // When the animation finishes the field is cleared, so later calls to load() have no
            // curtain to notify.
            curtain.play { this.curtain = null }
            // Stored after play() starts; the finally block in load() reaches the curtain only
            // through this field.
            this.curtain = curtain
        }
    }

    // Set while the opening animation is playing.
    private var curtain: OpeningCurtain? = null

    /**
     * Runs each time the activity comes back from being stopped. Dropping the cached profile first
     * means the refetch below includes it when Profile is showing, and a later switch to Profile
     * fetches it through loadProfile.
     */
    override fun onRestart() {
        super.onRestart()
        profile = null
        load()
    }

    /**
     * The portfolio fetch comes first and is not guarded, so its failure skips the advisory
     * fetches and the render and keeps the previous data; the finally block still runs on that
     * path. Agreements are kept when signed is not true, or when guarantorSigned is exactly false.
     * opt gives null for a missing key, so an agreement with signed true and no guarantorSigned
     * key is dropped.
     */
    override fun load() = safely {
        try {
            // Fetched outside runCatching, so an exception here skips everything below up to the
            // finally block.
            portfolio = api.getData("/api/me/portfolio")
            // Advisory: a requests failure must not block the portfolio from rendering.
            applications = runCatching { api.getData("/api/me/applications") }.getOrNull()
            // Advisory, as with requests: if agreements fail to load, none are shown.
            unsigned = runCatching { api.getList("/api/me/agreements") }.getOrNull()?.let { all ->
                (0 until all.length()).map { all.getJSONObject(it) }
                    .filter { !it.optBoolean("signed") || it.opt("guarantorSigned") == false }
            } ?: emptyList()
            // The profile is refetched here only when its tab is showing; otherwise the tab switch
            // fetches it later. It is not wrapped in runCatching, so a failure here also skips the
            // render.
            if (tab == Tab.PROFILE) profile = api.getData("/api/me/profile")
            // Keep the session's record of the KYC status current.
            portfolio?.optJSONObject("customer")?.str("kyc_status")?.let { session.kycStatus = it }
            // A refresh redraws in place; the fade-in is kept for tab switches and the profile
            // fetch.
            render(animate = false)
        } finally {
            // Lift the curtain once there is something behind it, or once loading has failed.
            curtain?.markReady()
        }
    }

    /**
     * Fetches only the profile and renders it with animation. It is used on the tab switch and by
     * the profile Refresh action, and it relies on tab already being PROFILE for the new data to
     * be drawn.
     */
    private fun loadProfile() = safely {
        profile = api.getData("/api/me/profile")
        render(animate = true)
    }

    /**
     * Dispatches on the current tab. Swipe is switched back on every time because renderProfile is
     * the only tab that turns it off, and it must come back when the user leaves Profile.
     */
    private fun render(animate: Boolean) {
        swipe.isEnabled = true
        when (tab) {
            Tab.HOME -> renderHome()
            Tab.LOANS -> renderLoans()
            Tab.SAVINGS -> renderSavings()
            Tab.PROFILE -> renderProfile()
        }
        // The body starts transparent and 14dp lower, then fades and slides into place over 220
        // ms.
        if (animate) {
            body.alpha = 0f
            body.translationY = dp(14).toFloat()
            body.animate().alpha(1f).translationY(0f).setDuration(220).start()
        }
    }

    /**
     * Loans and handsets are merged into one list, loans first. A missing array adds nothing, and
     * with no portfolio the result is empty.
     */
    private fun loans(): List<JSONObject> =
        listOf("loans", "handsets").flatMap { key ->
            portfolio?.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        }

    /**
     * Deposits are extracted the same way; the result is empty when the portfolio or the array is
     * absent.
     */
    private fun deposits(): List<JSONObject> =
        portfolio?.optJSONArray("deposits")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    // Flags accounts the customer has not seen yet. Tapping the card marks every
    // account as seen.
    private fun newAccountCard(): View? {
        // No card is shown before the first portfolio arrives.
        val p = portfolio ?: return null
        // Each account becomes a (kind, id, title) triple, deposits first, then loans and
        // handsets. Every entry must carry an id, since getString throws when it is missing.
        val all = buildList {
            p.optJSONArray("deposits")?.let { a ->
                for (i in 0 until a.length()) {
                    val it = a.getJSONObject(i)
                    add(Triple("deposit", it.getString("id"), it.str("title") ?: "Deposit"))
                }
            }
            listOf("loans", "handsets").forEach { key ->
                p.optJSONArray(key)?.let { a ->
                    for (i in 0 until a.length()) {
                        val it = a.getJSONObject(i)
                        add(Triple("loan", it.getString("id"), it.str("title") ?: "Loan"))
                    }
                }
            }
        }
        // A null set means nothing has been seen yet, so every account counts as new.
        val seen = session.seenAccounts ?: emptySet()
        // Only ids are compared. With accounts A, B and C and seen {A}, fresh holds B and C, and
        // the card reads "2 accounts in your passbook".
        val fresh = all.filter { it.second !in seen }
        if (fresh.isEmpty()) return null

        // The seen set gains every current id, not just the fresh ones, on top of the earlier set.
        // The lambda runs only when AccountCardTap invokes it on a tap.
        val markSeen = {
            session.seenAccounts = seen + all.map { it.second }
        }

        // singleOrNull yields the account only when exactly one is fresh, so the title can name
        // it; with two or more it is null and the count is shown instead.
        val one = fresh.singleOrNull()
        return row(
            if (one != null) "Your ${one.third} is open" else "${fresh.size} accounts in your passbook",
            "See it in your passbook and download it as a PDF",
            R.drawable.ic_book,
            chip("New", R.color.ok, R.color.ok_wash),
            AccountCardTap(markSeen, one, this),
        ).apply {
            background = rounded(col(R.color.ok_wash), 18, col(R.color.ok))
            setPadding(dp(14), dp(12), dp(10), dp(12))
        }
    }

    // The first word of the customer's name, or "there" when we have none.
    private fun firstName(): String =
        (session.name ?: portfolio?.optJSONObject("customer")?.str("name"))
            ?.trim()?.split(" ")?.firstOrNull()
            ?: "there"

    // ─── Home ─────────────────────────────────────────────────────────────────

    private fun renderHome() {
        setTitle("Hello, ${firstName()}", "JMF Finance")
        // Refresh goes through load(), which re-renders this tab without animation.
        setAction(R.drawable.ic_refresh, "Refresh") { load() }

        // When totals are missing they are read from an empty object, so the card still renders.
        val totals = portfolio?.optJSONObject("totals") ?: JSONObject()
        val saved = totals.num("depositBalance")
        val owed = totals.num("totalOutstanding")

        // Cards are collected in display order and handed to show together at the end.
        val views = mutableListOf<View>()

        // Saved and owed, side by side.
        views += vbox(20).apply {
            background = rounded(col(R.color.ink), 24)
            addView(text("Your money with JMF", T.MUTED, col(R.color.on_ink_muted)))
            // Both columns start from the same top line.
            val split = hbox().apply { gravity = Gravity.TOP }
            split.addView(weight(vbox().apply {
                addView(text("Saved", T.SMALL, col(R.color.gold_light)))
                addView(text(saved.rupees(), T.TITLE, Color.WHITE).apply { textSize = 26f })
                // Only a count of exactly 1 takes the singular, so zero reads "0 deposits".
                addView(text("${totals.optInt("activeDeposits")} ${if (totals.optInt("activeDeposits") == 1) "deposit" else "deposits"}", T.SMALL, col(R.color.on_ink_muted)))
            }, 1f))
            // A 1dp-wide, 64dp-tall translucent white rule separates the two columns.
            split.addView(View(this@MainActivity).apply { setBackgroundColor(0x33FFFFFF) },
                LinearLayout.LayoutParams(1, dp(64)).also { it.setMargins(dp(12), dp(4), dp(16), 0) })
            split.addView(weight(vbox().apply {
                addView(text("To repay", T.SMALL, col(R.color.on_ink_muted)))
                addView(text(owed.rupees(), T.TITLE, Color.WHITE).apply { textSize = 26f })
                addView(text("${totals.optInt("activeLoans")} ${if (totals.optInt("activeLoans") == 1) "loan" else "loans"}", T.SMALL, col(R.color.on_ink_muted)))
            }, 1f))
            addView(split.margins(top = 14))
            // The ratio bar appears only when the sum is positive, and the two segments share the
            // width by weight. Saved 30,000 against owed 10,000 gives weights 30000 and 10000, so
            // saved takes three quarters. The 0.001 floor keeps a zero or negative side from
            // getting a zero or negative weight.
            if (saved + owed > 0) {
                addView(hbox().apply {
                    addView(View(this@MainActivity).apply {
                        background = rounded(col(R.color.gold_light), 4)
                    }, LinearLayout.LayoutParams(0, dp(8), saved.toFloat().coerceAtLeast(0.001f)).apply {
                        marginEnd = dp(3)
                    })
                    addView(View(this@MainActivity).apply {
                        background = rounded(0x55FFFFFF, 4)
                    }, LinearLayout.LayoutParams(0, dp(8), owed.toFloat().coerceAtLeast(0.001f)))
                }.margins(top = 16))
            }
        }

        // The next instalment, worded by how many days are left.
        portfolio?.optJSONObject("nextPayment")?.let { next ->
            val overdue = next.optBoolean("overdue")
            // daysUntil can yield null; with no count, the label falls through to plain "Next
            // EMI".
            val days = daysUntil(next.str("dueDate"))
            views += hbox().apply {
                background = rounded(col(if (overdue) R.color.late_wash else R.color.surface), 20, col(if (overdue) R.color.late else R.color.line))
                setPadding(dp(18), dp(16), dp(14), dp(16))
                addView(weight(vbox().apply {
                    // Overdue wins over any day count. A negative count that is not flagged
                    // overdue, such as -2, also falls through to "Next EMI".
                    val label = when {
                        overdue -> "Payment overdue"
                        days == 0 -> "EMI due today"
                        days == 1 -> "EMI due tomorrow"
                        days != null && days > 1 -> "Next EMI in $days days"
                        else -> "Next EMI"
                    }
                    addView(text(label, T.SMALL, col(if (overdue) R.color.late else R.color.muted)))
                    addView(text(next.num("amount").rupees(), T.TITLE, col(if (overdue) R.color.late else R.color.ink)))
                    addView(text("${next.str("title")}, EMI ${next.optInt("instalmentNo")}, due ${shortDate(next.str("dueDate"))}", T.MUTED))
                    addView(text("Tap to pay by UPI or bank", T.SMALL, col(R.color.ok)).margins(top = 4))
                }, 1f))
                addView(ImageView(this@MainActivity).apply {
                    setImageResource(R.drawable.ic_chevron); setColorFilter(col(R.color.muted))
                    layoutParams = LinearLayout.LayoutParams(dp(22), dp(22))
                })
                isClickable = true
                // Opens the pay screen with this loan's id as the "id" extra; if loanId is absent
                // the extra is null.
                setOnClickListener { startActivity(Intent(this@MainActivity, PayActivity::class.java).putExtra("id", next.str("loanId"))) }
            }.margins(top = 12)
        }

        // A nudge toward KYC until it is verified.
        val status = portfolio?.optJSONObject("customer")?.str("kyc_status") ?: "pending"
        // Any status other than verified shows the nudge, including a missing one, which is read
        // as pending. Rejected changes the wording and chip colours.
        if (status != "verified") {
            val rejected = status == "rejected"
            views += row(
                if (rejected) "Your documents need another look" else "Complete your KYC",
                if (rejected) "JMF couldn't verify them. Tap to see why and upload again."
                else "Upload your photo, Aadhaar and PAN so JMF can approve your requests.",
                R.drawable.ic_check,
                chip(if (rejected) "Action needed" else "Pending",
                    if (rejected) R.color.late else R.color.due, if (rejected) R.color.late_wash else R.color.due_wash)
            ) { startActivity(Intent(this, DocumentsActivity::class.java)) }
                .apply { background = rounded(col(R.color.gold_wash), 18, 0xFFEBD48F.toInt()); setPadding(dp(14), dp(12), dp(10), dp(12)) }
                .margins(top = 12)
        }

        // Up to three agreements still waiting for a signature.
        for (a in unsigned.take(3)) {
            // The list was filtered in load(), so each item is either unsigned by the customer or
            // waiting on the guarantor. Only the first three are shown, in the order the API
            // returned them.
            val kind = a.optString("kind")
            // A signed agreement here is one still waiting on its guarantor.
            val waitingOnGuarantor = a.optBoolean("signed") && a.opt("guarantorSigned") == false
            val waitingTitle =
                if (waitingOnGuarantor) "Your guarantor needs to sign"
                else "Sign your ${if (kind == "loan") "loan" else "deposit"} agreement"
            // listOfNotNull drops a missing label or number. With neither present, sub is blank
            // and the prompt to read and sign is shown instead.
            val sub = listOfNotNull(a.str("label"), a.str("agreementNo")).joinToString(" · ")
            // The kind is passed to AgreementActivity exactly as received, although the title
            // above treats every kind other than loan as a deposit.
            views += row(
                waitingTitle,
                sub.ifBlank { "Read it and sign with your finger" },
                R.drawable.ic_list,
                chip("To sign", R.color.due, R.color.due_wash)
            ) { AgreementActivity.open(this, kind, a.getString("id")) }
                .apply { background = rounded(col(R.color.gold_wash), 18, 0xFFEBD48F.toInt()); setPadding(dp(14), dp(12), dp(10), dp(12)) }
                .margins(top = 12)
        }

        // This card shows only while at least one account id is missing from the session's seen
        // set.
        newAccountCard()?.let { views += it.margins(top = 12) }

        views += sectionTitle("What would you like to do?")

        // Two columns of the everyday actions.
        val actions = GridLayout(this).apply {
            // The six tiles fill two columns row by row, giving three rows.
            columnCount = 2
            // highlight gives the pay tile the gold background, and its hint comes from the next
            // payment.
            addView(action("Pay EMI", payHint(), R.drawable.ic_rupee, highlight = true) {
                startActivity(Intent(this@MainActivity, PayActivity::class.java))
            }, gridCell())
            addView(action("Apply for a loan", "Personal, business and more", R.drawable.ic_add) {
                startActivity(Intent(this@MainActivity, ApplyLoanActivity::class.java))
            }, gridCell())
            addView(action("Open a deposit", "Recurring, fixed or savings", R.drawable.ic_store) {
                startActivity(Intent(this@MainActivity, ApplyDepositActivity::class.java))
            }, gridCell())
            addView(action("EMI calculator", "See what a loan would cost", R.drawable.ic_list) {
                // Opens the same screen as applying for a loan, but with the calculator flag set.
                startActivity(Intent(this@MainActivity, ApplyLoanActivity::class.java).putExtra("calculator", true))
            }, gridCell())
            addView(action("My payments", "UPI, bank and shop payments", R.drawable.ic_list) {
                startActivity(Intent(this@MainActivity, PaymentsActivity::class.java))
            }, gridCell())
            addView(action("My requests", requestsHint(), R.drawable.ic_message) {
                startActivity(Intent(this@MainActivity, ApplicationsActivity::class.java))
            }, gridCell())
        }
        views += actions

        // Only the requests JMF has not decided on yet, at most three.
        val requests = pendingRequests()
        // The whole section is left out when nothing is pending, which includes when applications
        // failed to load.
        if (requests.isNotEmpty()) {
            views += sectionTitle("Waiting for JMF")
            views += sheet(8).apply {
                // Dividers go only between rows, never before the first one.
                requests.take(3).forEachIndexed { i, r ->
                    if (i > 0) addView(divider())
                    addView(row(
                        requestTitle(r),
                        "Sent ${shortDate(r.str("createdAt"))}. JMF will reply soon.",
                        if (r.str("kind") == "loan") R.drawable.ic_rupee else R.drawable.ic_store,
                        chip("Waiting", R.color.due, R.color.due_wash)
                    ) { startActivity(Intent(this@MainActivity, ApplicationsActivity::class.java)) })
                }
            }
        }

        // Spreads the collected list into show's vararg in the order it was built.
        show(*views.toTypedArray())
    }

    /**
     * Flattens the loans and deposits arrays of the applications object into one list, loans
     * first. Null applications, from a failed or skipped fetch, gives an empty list.
     */
    private fun allRequests(): List<JSONObject> {
        val a = applications ?: return emptyList()
        return buildList {
            listOf("loans", "deposits").forEach { key ->
                a.optJSONArray(key)?.let { arr -> (0 until arr.length()).forEach { add(arr.getJSONObject(it)) } }
            }
        }
    }

    // Requests JMF has not decided on, newest first.
    private fun pendingRequests(): List<JSONObject> =
        allRequests().filter { it.str("status") == "pending" }.sortedWith(CreatedAtDescending())

    /**
     * The hint counts pending requests; the Home tile and the Profile row both use it.
     */
    private fun requestsHint(): String =
        pendingRequests().size.let { n -> if (n == 0) "Track what you've asked for" else "$n waiting for JMF" }

    /**
     * Builds one clickable tile: an icon in a 40dp square, the title, and a hint capped at two
     * lines. Every tile is at least 128dp tall.
     */
    private fun action(title: String, hint: String, icon: Int, highlight: Boolean = false, go: () -> Unit): LinearLayout =
        vbox(16).apply {
            // A highlighted tile passes null where the others pass the line colour, so it has no
            // outline.
            background = rounded(col(if (highlight) R.color.gold_light else R.color.surface), 20, if (highlight) null else col(R.color.line))
            minimumHeight = dp(128)
            addView(ImageView(this@MainActivity).apply {
                setImageResource(icon); setColorFilter(col(R.color.ink))
                background = rounded(if (highlight) 0x33FFFFFF else col(R.color.paper), 12)
                setPadding(dp(8), dp(8), dp(8), dp(8))
                layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
            })
            addView(text(title, T.STRONG).margins(top = 12))
            addView(text(hint, T.SMALL, if (highlight) col(R.color.ink) else null).apply { maxLines = 2 })
            isClickable = true
            setOnClickListener { go() }
        }

    /**
     * A zero width with a weight of 1 on an undefined column makes GridLayout split the row evenly
     * between the two columns, so a long hint wraps instead of widening its tile.
     */
    private fun gridCell(): GridLayout.LayoutParams = GridLayout.LayoutParams().apply {
        width = 0
        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        setMargins(dp(4), dp(4), dp(4), dp(4))
    }

    /**
     * The hint shows the overdue amount, or the amount with its due date. With no portfolio yet,
     * or no next payment, it falls back to a generic line.
     */
    private fun payHint(): String {
        val next = portfolio?.optJSONObject("nextPayment") ?: return "Pay by UPI or bank transfer"
        return if (next.optBoolean("overdue")) "${next.num("amount").rupees()} overdue"
        else "${next.num("amount").rupees()} due ${shortDate(next.str("dueDate"))}"
    }

    /**
     * A loan request is titled by its loan type, defaulting to Personal; any other kind is titled
     * by its accountType.
     */
    private fun requestTitle(a: JSONObject): String =
        if (a.str("kind") == "loan") "${a.str("loanType") ?: "Personal"} loan, ${a.num("amount").rupees()}"
        else "${a.str("accountType")}, ${a.num("amount").rupees()}"

    // ─── Loans ────────────────────────────────────────────────────────────────

    private fun renderLoans() {
        // owed sums outstanding over all loans and handsets, closed ones included.
        val all = loans()
        val owed = all.sumOf { it.num("outstanding") }
        // There is no subtitle when there are no loans.
        setTitle("Loans", if (all.isEmpty()) null else "${owed.rupees()} left to repay")
        setAction(R.drawable.ic_add, "Apply for a loan") { startActivity(Intent(this, ApplyLoanActivity::class.java)) }

        // With no loans, or no portfolio loaded yet, only the empty state is shown and the method
        // returns here.
        if (all.isEmpty()) {
            show(emptyState(this, "No loans yet",
                "Apply for a loan and JMF will review it. You can see the EMI before you apply.",
                "Apply for a loan" to { startActivity(Intent(this, ApplyLoanActivity::class.java)) }))
            return
        }

        // Open loans come first and closed ones follow under "Paid off"; each group keeps the
        // portfolio's order.
        val open = all.filter { Standing.of(it) != Standing.CLOSED }
        val closed = all.filter { Standing.of(it) == Standing.CLOSED }
        val views = mutableListOf<View>()
        open.forEach { views += loanCard(it).margins(bottom = 12) }
        if (closed.isNotEmpty()) {
            views += sectionTitle("Paid off")
            closed.forEach { views += loanCard(it).margins(bottom = 12) }
        }
        views += button("Apply for another loan", B.OUTLINE, R.drawable.ic_add) {
            startActivity(Intent(this, ApplyLoanActivity::class.java))
        }.margins(top = 8)

        show(*views.toTypedArray())
    }

    /**
     * Builds one tappable card per loan. It shows a standing chip, the outstanding amount, a bar
     * of paid against unpaid instalments, and the overdue amount or the next due date.
     */
    private fun loanCard(l: JSONObject): View {
        val standing = Standing.of(l)
        val paid = l.optInt("paidInstalments")
        // The total is never below 1, so a loan with no instalment count reads "0 of 1".
        val total = l.optInt("totalInstalments").coerceAtLeast(1)
        val due = l.optJSONObject("nextDue")

        return vbox(18).apply {
            background = rounded(col(R.color.surface), 20, if (standing == Standing.LATE) col(R.color.late) else col(R.color.line))

            addView(hbox().apply {
                addView(weight(vbox().apply { addView(text(l.str("title") ?: "Loan", T.SECTION)); l.str("subtitle")?.let { addView(text(it, T.MUTED)) } }, 1f))
                addView(chip(standing))
            })

            // The amount left to repay is the headline of the card.
            addView(text(l.num("outstanding").rupees(), T.TITLE).margins(top = 12))
            addView(text(if (standing == Standing.CLOSED) "Fully repaid" else "left to repay", T.SMALL))

            // The bar's weights are the paid and unpaid instalment counts: 4 paid of 12 gives 4
            // and 8, so a third is green. The 0.001 floor keeps each side positive when its count
            // is zero or negative.
            addView(hbox().apply {
                addView(View(this@MainActivity).apply { background = rounded(col(R.color.ok), 4) },
                    LinearLayout.LayoutParams(0, dp(8), paid.toFloat().coerceAtLeast(0.001f)))
                addView(View(this@MainActivity).apply { background = rounded(col(R.color.line), 4) },
                    LinearLayout.LayoutParams(0, dp(8), (total - paid).toFloat().coerceAtLeast(0.001f)))
            }.margins(top = 14))

            addView(hbox().apply {
                addView(weight(text("$paid of $total EMIs paid", T.SMALL), 1f))
                // The percentage is read from progressPercent rather than worked out from the
                // counts beside it.
                addView(text("${l.optInt("progressPercent")}%", T.SMALL, col(R.color.ok)))
            }.margins(top = 6))

            if (standing != Standing.CLOSED) {
                // The monthly EMI, then either the overdue amount or the next due date.
                addView(hbox().apply {
                    addView(weight(stat("Monthly EMI", l.num("emi").rupees()), 1f))
                    // A positive overdue amount takes the place of the next due date.
                    if (l.num("overdueAmount") > 0) addView(weight(stat("Overdue", l.num("overdueAmount").rupees(), R.color.late), 1f))
                    else addView(weight(stat("Next due", due?.str("dueDate")?.let(::shortDate) ?: "Not set"), 1f))
                }.margins(top = 12))
            }

            isClickable = true
            // A loan without an id does nothing when tapped.
            setOnClickListener { l.str("id")?.let(::openLoan) }
        }
    }

    /**
     * Shows a label over a value; the value is tinted by tone, ink by default.
     */
    private fun stat(label: String, value: String, tone: Int = R.color.ink): LinearLayout =
        vbox().apply {
            addView(text(label, T.SMALL))
            addView(text(value, T.STRONG, col(tone)))
        }

    private fun openLoan(id: String) = startActivity(Intent(this, LoanActivity::class.java).putExtra("id", id))

    // ─── Savings ──────────────────────────────────────────────────────────────

    private fun renderSavings() {
        val all = deposits()
        // Only Active and Suspended deposits count toward the saved total in the title and the
        // card below.
        val saved = all.filter { it.str("status") in setOf("Active", "Suspended") }.sumOf { it.num("balance") }
        setTitle("Savings", if (all.isEmpty()) null else "${saved.rupees()} saved")
        setAction(R.drawable.ic_add, "Open a deposit") { startActivity(Intent(this, ApplyDepositActivity::class.java)) }

        if (all.isEmpty()) {
            show(emptyState(this, "No deposits yet",
                "Save a little every day, week or month and earn interest. See what it grows to before you start.",
                "Open a deposit" to { startActivity(Intent(this, ApplyDepositActivity::class.java)) }))
            return
        }

        val views = mutableListOf<View>()

        // Total first, bigger than anything else on the screen.
        views += vbox(20).apply {
            background = rounded(col(R.color.gold_light), 24)
            addView(text("Total saved", T.SMALL, col(R.color.ink)))
            addView(text(saved.rupees(), T.DISPLAY, col(R.color.ink)).margins(top = 4))
            // Interest is summed over every deposit whatever its status, unlike the saved total.
            val earned = all.sumOf { it.num("interestAccrued") }
            addView(text("Interest earned so far ${earned.rupees()}", T.BODY, col(R.color.ink)).margins(top = 6))
        }

        views += sectionTitle("Your accounts")
        // Every deposit gets a card, in portfolio order, closed ones included.
        all.forEach { views += depositCard(it).margins(bottom = 12) }

        views += button("Open another deposit", B.OUTLINE, R.drawable.ic_add) {
            startActivity(Intent(this, ApplyDepositActivity::class.java))
        }.margins(top = 8)

        show(*views.toTypedArray())
    }

    private fun depositCard(d: JSONObject): View =
        vbox(18).apply {
            background = rounded(col(R.color.surface), 20, col(R.color.line))

            addView(hbox().apply {
                addView(ImageView(this@MainActivity).apply {
                    setImageResource(R.drawable.ic_store); setColorFilter(col(R.color.ink))
                    background = rounded(col(R.color.gold_wash), 12); setPadding(dp(9), dp(9), dp(9), dp(9))
                    layoutParams = LinearLayout.LayoutParams(dp(42), dp(42)).also { it.marginEnd = dp(12) }
                })
                addView(weight(vbox().apply {
                    addView(text(d.str("title") ?: "Deposit", T.SECTION))
                    addView(text("${d.num("interestRate")}% a year", T.MUTED))
                }, 1f))
                // Active gets a green chip and Suspended a red one. Any other status is shown
                // muted with its own text, or as Closed when the status is absent.
                addView(when {
                    d.str("status") == "Active" -> chip("Active", R.color.ok, R.color.ok_wash)
                    d.str("status") == "Suspended" -> chip("Suspended", R.color.late, R.color.late_wash)
                    else -> chip(d.str("status") ?: "Closed", R.color.muted, R.color.setup_wash)
                })
            })

            // A suspended deposit says why it is on hold.
            if (d.str("status") == "Suspended") {
                addView(text("On hold: ${d.str("suspendedReason") ?: "please contact JMF"}", T.SMALL, col(R.color.late)).margins(top = 8))
            }

            addView(text(d.num("balance").rupees(), T.TITLE).margins(top = 12))
            addView(text("balance", T.SMALL))

            addView(hbox().apply {
                // The saving line appears only for a positive recurring instalment; both spellings
                // of one-time are excluded.
                if (d.num("instalment") > 0 && d.str("paymentType") !in setOf("OneTime", "One-time")) {
                    addView(weight(stat("You save", "${d.num("instalment").rupees()} ${freq(d.str("paymentType"))}"), 1f))
                }
                // A deposit with no maturity date reads "Any time".
                addView(weight(stat("Matures", d.str("maturityDate")?.let(::shortDate) ?: "Any time"), 1f))
            }.margins(top = 12))

            if (d.optInt("missedInstalments") > 0) {
                addView(text("${d.optInt("missedInstalments")} payments missed. Pay at the shop to stay on track.", T.SMALL, col(R.color.late)).margins(top = 8))
            }

            isClickable = true
            // Opens the deposit screen with this deposit's id.
            setOnClickListener { startActivity(Intent(this@MainActivity, DepositActivity::class.java).putExtra("id", d.getString("id"))) }
        }

    /**
     * A null or unrecognised payment type gives an empty suffix.
     */
    private fun freq(p: String?): String = when (p) {
        "Daily" -> "a day"; "Weekly" -> "a week"; "Monthly" -> "a month"; else -> ""
    }

    // ─── Profile ──────────────────────────────────────────────────────────────

    private fun renderProfile() {
        // Nothing is drawn until a profile is cached; loadProfile renders again when it arrives.
        val p = profile ?: return
        val personal = p.optJSONObject("personal") ?: JSONObject()
        val kyc = p.optJSONObject("kyc") ?: JSONObject()
        val kycStatus = kyc.str("status") ?: "pending"

        setTitle("Profile")
        // Clears the cache, then refetches and re-renders with animation.
        setAction(R.drawable.ic_refresh, "Refresh") { profile = null; loadProfile() }
        // Swipe is switched off on this tab only; render() switches it back on for every tab.
        swipe.isEnabled = false

        // The profile photo, fetched as bytes through the API.
        val photo = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rounded(col(R.color.gold_light), 100)
            // clipToOutline crops the photo to the shape of the rounded background.
            clipToOutline = true
            layoutParams = LinearLayout.LayoutParams(dp(72), dp(72)).also { it.marginEnd = dp(16) }
        }
        val photoUrl = personal.str("photoUrl")
        // The fetch runs in lifecycleScope, so it is cancelled with the activity. A null response,
        // or bytes that BitmapFactory cannot decode, leaves the plain gold circle.
        if (photoUrl != null) lifecycleScope.launch {
            api.bytes(photoUrl)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let(photo::setImageBitmap)
        }

        val me = vbox(20).apply {
            background = rounded(col(R.color.ink), 24)
            addView(hbox().apply {
                addView(photo)
                addView(weight(vbox().apply {
                    addView(text(personal.str("name") ?: "You", T.TITLE, Color.WHITE))
                    addView(text(personal.str("phone"), T.BODY, col(R.color.on_ink_muted)))
                    // Any status other than verified or rejected, including a missing one, reads
                    // as pending.
                    addView(when (kycStatus) {
                        "verified" -> chip("KYC verified", R.color.ok, R.color.ok_wash)
                        "rejected" -> chip("KYC needs attention", R.color.late, R.color.late_wash)
                        else -> chip("KYC pending", R.color.due, R.color.due_wash)
                    }.wrap().margins(top = 6))
                }, 1f))
            })
        }

        // The count is 0 when the missing array is absent.
        val missing = kyc.optJSONArray("missing")?.length() ?: 0
        val packet = sheet(8).apply {
            addView(row(
                "KYC documents",
                when {
                    // Rejected takes precedence over a missing count, and the API's note is shown
                    // when it is present.
                    kycStatus == "rejected" -> kyc.str("note") ?: "JMF couldn't verify your documents. Upload them again."
                    missing > 0 -> "$missing still to upload"
                    kycStatus == "verified" -> "All verified"
                    else -> "Uploaded. JMF is checking them."
                },
                R.drawable.ic_check,
                if (missing > 0 || kycStatus == "rejected") chip("Upload", R.color.due, R.color.due_wash) else null
            ) { startActivity(Intent(this@MainActivity, DocumentsActivity::class.java)) })
            addView(divider())
            addView(row("My passbook", "All your savings and loans \u00b7 download PDF", R.drawable.ic_book) {
                PassbookActivity.open(this@MainActivity)
            })
            addView(divider())
            addView(row("My requests", requestsHint(), R.drawable.ic_message) { startActivity(Intent(this@MainActivity, ApplicationsActivity::class.java)) })
            addView(divider())
            addView(row("My payments", "Everything you've paid, and what JMF recorded", R.drawable.ic_rupee) { startActivity(Intent(this@MainActivity, PaymentsActivity::class.java)) })
        }

        val details = sheet(16).apply {
            setPadding(dp(16), dp(4), dp(16), dp(4))
            kv("Mobile", personal.str("phone"))
            kv("Other mobile", personal.str("alternatePhone"))
            kv("Email", personal.str("email"))
            kv("Work", personal.str("occupation"))
            // monthlyIncome arrives as a string. It is shown in rupees only if it parses as a
            // number; otherwise kv gets null.
            kv("Monthly income", personal.str("monthlyIncome")?.toDoubleOrNull()?.rupees())
            kv("Address", p.optJSONObject("address")?.str("oneLine"))
            kv("Aadhaar", kyc.str("aadhaar"))
            kv("PAN", kyc.str("pan"))
            kv("Customer since", shortDate(personal.str("memberSince")))
        }

        // The references the customer gave, with their verification state.
        val references = p.optJSONArray("references") ?: JSONArray()
        // The References sheet is built only when at least one reference exists.
        val refs = if (references.length() > 0) sheet(16).apply {
            setPadding(dp(16), dp(4), dp(16), dp(4))
            for (i in 0 until references.length()) {
                val r = references.getJSONObject(i)
                // The label is the relation with its first letter capitalised, or Reference, plus
                // the verified mark. The value puts name and phone on separate lines, leaving out
                // either one if it is absent; relation "brother", verified, gives "Brother
                // (verified)".
                kv(
                    (r.str("relation")?.replaceFirstChar { it.uppercase() } ?: "Reference") +
                        if (r.optBoolean("verified")) " (verified)" else "",
                    listOfNotNull(r.str("name"), r.str("phone")).joinToString("\n")
                )
            }
        } else null

        // The refresh token is read from the session when the button is tapped, and passed to
        // ProfileLogout.
        val signOut = button("Sign out", B.OUTLINE, R.drawable.ic_logout) {
            // No full-screen progress while signing out.
            val refreshToken = session.refreshToken
            safely(false) { ProfileLogout(this, refreshToken)() }
        }

        // The References header and its sheet are spread in as a pair or left out together.
        show(
            me,
            space(14),
            packet,
            sectionTitle("Your details"),
            details,
            *(refs?.let { arrayOf(sectionTitle("References"), refs) } ?: emptyArray()),
            sectionTitle("Account"),
            sheet(8).apply {
                setPadding(dp(16), dp(4), dp(16), dp(4))
                // Sign-in is by SMS code to the customer's mobile number.
                kv("Signs in with", if (session.phone != null) "+91 ${session.phone} (SMS code)" else "Your mobile number (SMS code)")
            },
            signOut.margins(top = 20),
            text("JMF Finance 1.4.0", T.SMALL)
                .apply { gravity = Gravity.CENTER }.margins(top = 14)
        )
    }

    /**
     * Kept in the companion object, the flag outlives every instance of the activity and resets
     * only with the process.
     */
    companion object {
        // The opening curtain is shown once per process, not on every start of this screen.
        internal var curtainShown = false
    }
}
