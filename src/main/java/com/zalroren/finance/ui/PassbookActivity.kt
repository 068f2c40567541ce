/*
 * Shows the customer's passbook from /api/me/passbook and lets them download it as a PDF. The kind
 * and id extras can narrow both to one account. The `only` map carries those extras into the JSON
 * request and into the PDF query string, so the screen and the file cover the same accounts. load
 * fetches the data and render builds a holder card, one block per deposit and then per loan, and a
 * footer. render also stores holderName, which download later puts in the file name. download
 * fetches the bytes, writes them through save, and hands the resulting Uri to open.
 */
package com.zalroren.finance.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import com.zalroren.finance.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * My passbook: every account the customer holds, deposit and loan, in a single view.
 *
 * With `kind` and `id` it opens on a single account, and without them it holds every
 * account. Both show the figures as the server sends them, and the server renders the downloadable PDF
 * for the shown accounts.
 */
class PassbookActivity : Screen() {

    /**
     * Read lazily from the launching intent; it stays null when the screen is started through the
     * no-extra companion open.
     */
    private val kind by lazy { intent.getStringExtra(EXTRA_KIND) }
    private val refId by lazy { intent.getStringExtra(EXTRA_ID) }
    /**
     * Stays null until render runs, so a download started before the data loads names its file
     * with "my".
     */
    private var holderName: String? = null

    /**
     * Recomputed on each access. It yields both keys only when both extras are present, so a kind
     * without an id, or the reverse, gives an empty map and therefore the full passbook.
     */
    private val only: Map<String, String> get() {
        val k = kind; val r = refId
        return if (k != null && r != null) mapOf("kind" to k, "id" to r) else emptyMap()
    }

    override fun build() {
        setTitle(if (kind == null) "My passbook" else "Passbook")
        setAction(R.drawable.ic_download, "Download passbook") { download(false) }
        pinFooter(hbox().apply {
            addView(button("Passbook", B.PRIMARY, R.drawable.ic_book) { download(false) }.weight(1f).margins(end = 8))
            addView(button("Statement", B.OUTLINE, R.drawable.ic_download) { download(true) }.weight(1f))
        })
    }

    override fun load() = safely {
        // Sends the same map that download turns into a query string, so the shown accounts and
        // the PDF ask for the same scope.
        render(api.getData("/api/me/passbook", only))
    }

    private fun render(d: JSONObject) {
        val c = d.getJSONObject("customer")
        val totals = d.getJSONObject("totals")
        holderName = c.str("name")
        // The customer number, when present, becomes the subtitle; without it only the title is
        // set.
        setTitle(
            if (kind == null) "My passbook" else "Passbook",
            c.str("customerNo")?.let { "Customer ID $it" },
        )

        val sections = mutableListOf<View>(holderCard(c, totals))

        // Deposits are copied in before loans, so deposit blocks always come first. A missing
        // array adds nothing, and when both are absent or empty the empty-state message replaces
        // the account blocks.
        val accounts = JSONArray()
        d.optJSONArray("deposits")?.let { a -> for (i in 0 until a.length()) accounts.put(a.get(i)) }
        d.optJSONArray("loans")?.let { a -> for (i in 0 until a.length()) accounts.put(a.get(i)) }
        if (accounts.length() == 0) {
            sections += emptyState(
                "No accounts yet",
                "Your savings and loans will appear here, with every payment you make.",
            )
        }
        for (i in 0 until accounts.length()) sections += account(accounts.getJSONObject(i))

        // A single-account view offers a way back to the full list.
        if (kind != null) {
            sections += button("Show all my accounts", B.QUIET) {
                // Started with no extras, so the new screen shows every account; it opens on top
                // of this one rather than replacing it.
                startActivity(Intent(this, PassbookActivity::class.java))
            }.margins(top = 8)
        }

        sections += space(24)
        show(*sections.toTypedArray())
    }

    /** The customer summary: who it is, with savings and loans still to pay. */
    private fun holderCard(c: JSONObject, t: JSONObject): LinearLayout = vbox(18).apply {
        background = rounded(col(R.color.ink), 20)

        addView(text("PASSBOOK · BROOKVALE CREDIT", T.SMALL, col(R.color.gold_light)).apply {
            letterSpacing = 0.08f
        })
        // Falls back to a dash when the name is missing.
        addView(text(c.str("name") ?: "—", T.TITLE, Color.WHITE).margins(top = 6))
        // listOfNotNull drops the missing parts. With no customer number and only a phone, just
        // the phone shows; with both missing the line is empty.
        addView(text(listOfNotNull(c.str("customerNo")?.let { "CIF $it" }, c.str("phone"))
            .joinToString(" · "), T.MUTED, col(R.color.on_ink_muted)))

        addView(hbox().apply {
            addView(figure("Savings", rupees(t.num("depositBalance"))).weight(1f))
            addView(figure("Loans to pay", rupees(t.num("loanOutstanding")), true).weight(1f))
        }.margins(top = 16))
    }

    /**
     * The gold flag colours only the value, which here marks the amount of loans still to pay.
     */
    private fun figure(label: String, value: String, gold: Boolean = false): LinearLayout = vbox().apply {
        addView(text(label, T.SMALL, col(R.color.on_ink_muted)))
        addView(text(value, T.SECTION, if (gold) col(R.color.gold_light) else Color.WHITE))
    }

    /**
     * One account: its header, the figures, and its entries newest first. A suspended account shows
     * the reason it was suspended.
     */
    private fun account(a: JSONObject): LinearLayout = vbox().apply {
        val isLoan = a.str("kind") == "loan"
        val status = a.str("status") ?: ""
        // This is a case-insensitive substring test, so "Overdue" or "SUSPENDED by branch" both
        // count. It wins over active when the chip colours are chosen.
        val suspended = status.contains(Regex("suspend|overdue", RegexOption.IGNORE_CASE))
        // Only an exact "active", ignoring case, counts. Any other status, including a missing one
        // (read as ""), gets the setup colours.
        val active = status.equals("active", ignoreCase = true)

        // Header: the title, with a status chip in the account's own colour.
        addView(sectionTitle(
            a.str("title") ?: "",
            chip(status.replaceFirstChar { ch -> ch.uppercase() },
                when { suspended -> R.color.late; active -> R.color.ok; else -> R.color.setup },
                when { suspended -> R.color.late_wash; active -> R.color.ok_wash; else -> R.color.setup_wash }),
        ))
        addView(text("${if (isLoan) "Loan No. " else "A/c No. "}${a.str("accountNo") ?: "—"}", T.STRONG, col(R.color.ink_soft)).apply {
            textSize = 14f
            letterSpacing = 0.04f
        }.margins(top = -4, bottom = 8, start = 2))

        // Shown whenever the server sends a reason, whether or not the status text matched the
        // suspended test above.
        a.str("suspendedReason")?.let { reason ->
            addView(text("This account is suspended: $reason. Please contact BVC to reactivate it.", T.BODY, col(R.color.late)).apply {
                background = rounded(col(R.color.late_wash), 14)
                setPadding(dp(14), dp(10), dp(14), dp(10))
            }.margins(bottom = 8))
        }

        // Missed instalments, shown only when the standing is automatic and at least one is behind.
        a.optJSONObject("standing")
            ?.takeIf { it.optBoolean("automatic") && it.optInt("behind") > 0 }
            ?.let { st ->
                addView(text("${st.optInt("behind")} instalment(s) missed. The account is suspended at ${st.optInt("limit")}.", T.BODY, col(R.color.due)).apply {
                    background = rounded(col(R.color.due_wash), 14)
                    setPadding(dp(14), dp(10), dp(14), dp(10))
                }.margins(bottom = 8))
            }

        // The account's key figures, worded differently for loans and deposits.
        val d = a.optJSONObject("details") ?: JSONObject()
        addView(sheet(16).apply {
            if (isLoan) {
                kv("Still to pay", rupees(a.num("balance")), true)
                kv("EMI", rupees(d.num("emi")))
                kv("Paid", "${a.optInt("paidInstalments")} of ${a.optInt("totalInstalments")} EMIs")
                // Added only when a nextDue object is present.
                a.optJSONObject("nextDue")?.let { kv("Next due", "${rupees(it.num("amount"))} on ${it.str("dueDate").shortDate()}") }
                // The overdue row appears only when the figure is above zero.
                if (a.num("overdue") > 0) kv("Overdue", rupees(a.num("overdue")), true)
                kv("Late fee", d.str("lateFee"))
            } else {
                kv("Balance", rupees(a.num("balance")), true)
                val pt = d.str("paymentType")
                // For "One-time" that word shows alone. Otherwise the rupee amount is followed by
                // the payment type in lower case, so "Monthly" becomes "... monthly". A missing
                // type leaves a trailing space.
                kv("Instalment", if (pt == "One-time") "One-time" else "${rupees(d.num("instalment"))} ${pt?.lowercase() ?: ""}")
                kv("Interest", "${d.num("interestRate")}% a year")
                kv("Opened", d.str("openDate").shortDate())
                // The maturity row appears only when a maturity date is sent.
                d.str("maturityDate")?.let { kv("Matures", it.shortDate()) }
            }
        })

        // Entries, as a sheet: newest first, with a divider between them.
        addView(text("Entries", T.STRONG).margins(top = 14, bottom = 6, start = 2))
        // A missing entries array is treated as empty, which shows the "No entries yet." line.
        val entries = a.optJSONArray("entries") ?: JSONArray()
        addView(sheet(12).apply {
            if (entries.length() == 0) addView(text("No entries yet.", T.MUTED).margins(top = 4, bottom = 4))
            // Walks from the last index down, so the last entry in the array is drawn first. The
            // divider test skips that first one: with 3 entries the order is 2, 1, 0, with
            // dividers before 1 and 0.
            for (i in entries.length() - 1 downTo 0) {
                if (i != entries.length() - 1) addView(divider())
                addView(entry(entries.getJSONObject(i)))
            }
        })
    }

    /** One ledger entry: the particulars, date and mode on the left, the amount and balance on the right. */
    private fun entry(e: JSONObject): LinearLayout = hbox().apply {
        setPadding(dp(4), dp(10), dp(4), dp(10))
        addView(vbox().apply {
            addView(text(e.str("particulars") ?: "", T.BODY).apply { textSize = 14f })
            addView(text(listOfNotNull(e.str("date").shortDate(), e.str("mode")).joinToString(" · "), T.SMALL))
        }.weight(1f))
        addView(vbox().apply {
            gravity = Gravity.END
            // isNull is true both for a missing key and for JSON null. Any entry without a real
            // credit value is shown as a debit, with a minus sign and the late colour.
            val credit = !e.isNull("credit")
            val value = e.num(if (credit) "credit" else "debit")
            addView(text((if (credit) "+ " else "− ") + rupees(value), T.STRONG, col(if (credit) R.color.ok else R.color.late)).apply { gravity = Gravity.END })
            // Balance after this entry.
            addView(text("Bal ${rupees(e.num("balance"))}", T.SMALL).apply { gravity = Gravity.END })
        }.wrap().margins(start = 10))
    }

    // ---------------------------------------------------------- PDF download

    /** Download the passbook (or statement) PDF, save it, then offer to open it. */
    private fun download(statement: Boolean) = safely {
        // Only values are URI-encoded. An empty map gives an empty string, and no "?" is appended.
        val q = only.entries.joinToString("&") { (k, v) -> "$k=${Uri.encode(v)}" }
        val path = (if (statement) "/api/me/passbook/statement/pdf" else "/api/me/passbook/pdf") +
                if (q.isEmpty()) "" else "?$q"
        // A null result ends the download with a message, and nothing is saved.
        val bytes = api.bytes(path) ?: return@safely say(
            "Could not get the ${if (statement) "statement" else "passbook"}. Check your internet and try again.")
        val who = holderName ?: "my"
        val label = if (statement) "Statement" else "Passbook"
        // Each run of characters other than letters and digits becomes one hyphen, and edge
        // hyphens are trimmed. For example "M. J." becomes "M-J", giving
        // BVC-Passbook-M-J-yyyy-MM-dd.pdf. Locale.US keeps the date digits ASCII.
        val name = "BVC-$label-${who.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-')}-" +
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ".pdf"
        // The file is written on the IO dispatcher so the disk work stays off the main thread.
        val out = withContext(Dispatchers.IO) { save(name, bytes) }
        // Before Android 10 the file stays in the app's cache, not in Downloads.
        say(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "Saved to Downloads: $name" else "Saved: $name")
        open(out)
    }

    /**
     * Save the PDF. Uses MediaStore's Downloads on Android 10+, and on older devices a file in the app's
     * cache shared through the FileProvider.
     */
    fun save(name: String, bytes: ByteArray): Uri {
        // Inserts a Downloads row into MediaStore, then writes the bytes to its output stream. A
        // null insert throws through error(), which propagates to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("Could not save to Downloads")
            contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            return uri
        }
        // mkdirs is harmless when the folder already exists. writeBytes overwrites, so a second
        // download with the same name on the same day replaces the first.
        val folder = File(cacheDir, "passbook").apply { mkdirs() }
        val file = File(folder, name).also { it.writeBytes(bytes) }
        // The authority must match a FileProvider declared for the app; otherwise getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(this, "$packageName.files", file)
    }

    private fun open(uri: Uri) {
        // The read-permission flag lets the chosen viewer read the content Uri without holding
        // storage permission.
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If starting the chooser throws, the user is told where to find the file instead.
        try { startActivity(Intent.createChooser(view, "Open passbook")) } catch (_: Exception) {
            say("Saved. Open it from your Downloads.")
        }
    }

    /**
     * open(c) shows every account. open(c, kind, id) sets both extras, which together narrow the
     * view and the download to one account.
     */
    companion object {
        const val EXTRA_KIND = "kind"
        const val EXTRA_ID = "id"
        fun open(c: Context) = c.startActivity(Intent(c, PassbookActivity::class.java))
        fun open(c: Context, kind: String, id: String) = c.startActivity(
            Intent(c, PassbookActivity::class.java).putExtra(EXTRA_KIND, kind).putExtra(EXTRA_ID, id))
    }
}
