// Stands in for the backend's response builders: the JSON each screen reads (and the agreement
// HTML), made from the customer's state in Model.kt.
package stubs

import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

internal val KYC_SLOTS = listOf("photo", "aadhaar_front", "aadhaar_back", "pan", "bank")

/** "₹1,23,456" (paise only when there are some), grouped the Indian way. */
internal fun rupees(x: Double, symbol: String = "₹"): String {
    val whole = Math.round(abs(x) * 100) % 100 == 0L
    val s = if (whole) Math.round(abs(x)).toString() else String.format(Locale.US, "%.2f", abs(x))
    val int = s.substringBefore('.')
    val grouped = if (int.length <= 3) int else int.dropLast(3).reversed().chunked(2).joinToString(",").reversed() + "," + int.takeLast(3)
    return (if (x < 0) "-" else "") + symbol + grouped + (if (whole) "" else "." + s.substringAfter('.'))
}

internal fun maskAadhaar(a: String) = "XXXXXXXX" + a.takeLast(4)

private fun lateFeeText(f: JSONObject?): String? = f?.takeIf { it.optDouble("amount", 0.0) > 0 }?.let {
    val amount = it.optDouble("amount")
    val fee = if (it.text("type") == "percent") "${amount.toString().removeSuffix(".0")}% of the EMI" else rupees(amount)
    "$fee, after ${it.optInt("graceDays")} days' grace"
}

// ─── Home, loans, savings ────────────────────────────────────────────────────

internal fun portfolio(c: Customer): JSONObject {
    val ledgers = c.loans.map { it.ledger() }
    val open = ledgers.filter { it.status != "completed" }
    val held = c.deposits.filter { it.held }
    val next = open.mapNotNull { l -> l.next?.let { l to it } }.minByOrNull { it.second.due }
    return obj(
        "customer" to obj("name" to c.name, "phone" to c.phone, "kyc_status" to c.kycStatus),
        "totals" to obj("depositBalance" to held.sumOf { it.balance }, "totalOutstanding" to open.sumOf { it.outstanding },
            "activeDeposits" to held.size, "activeLoans" to open.size),
        "nextPayment" to next?.let { (l, row) ->
            obj("overdue" to (row.due < l.today), "dueDate" to row.due, "amount" to row.left, "title" to l.loan.title,
                "instalmentNo" to row.no, "loanId" to l.loan.id)
        },
        "loans" to ledgers.filter { it.loan.device == null }.map(::loanCard),
        "handsets" to ledgers.filter { it.loan.device != null }.map(::loanCard),
        "deposits" to c.deposits.map { d ->
            obj("id" to d.id, "title" to d.title, "status" to d.status, "balance" to d.balance,
                "interestAccrued" to d.interestAccrued, "interestRate" to d.rate, "suspendedReason" to d.suspendedReason,
                "instalment" to d.instalment, "paymentType" to d.paymentType, "maturityDate" to d.maturity,
                "missedInstalments" to d.missed())
        },
    )
}

private fun loanCard(l: Ledger): JSONObject = obj(
    "id" to l.loan.id, "title" to l.loan.title,
    "subtitle" to if (l.loan.device != null) "Phone on EMI, ${l.loan.tenure} months"
        else "${rupees(l.loan.principal)} over ${l.loan.tenure} months",
    "status" to l.status, "paidInstalments" to l.paidCount, "totalInstalments" to l.rows.size,
    "nextDue" to l.next?.let { obj("dueDate" to it.due, "amount" to it.left) },
    "outstanding" to l.outstanding, "progressPercent" to l.progress, "emi" to l.emi, "overdueAmount" to l.overdue,
)

internal fun loanDetail(loan: Loan): JSONObject {
    val l = loan.ledger()
    return obj(
        "summary" to obj("status" to l.status, "instalmentsPaid" to l.paidCount, "instalmentsTotal" to l.rows.size,
            "overdueAmount" to l.overdue, "daysPastDue" to l.daysPastDue, "totalOutstanding" to l.outstanding,
            "totalPayable" to l.payable, "totalPaid" to l.paid, "progressPercent" to l.progress, "emiAmount" to l.emi,
            "nextDue" to l.next?.let { obj("amount" to it.left, "instalmentNo" to it.no, "dueDate" to it.due) }),
        "terms" to obj("loanType" to loan.loanType, "principal" to loan.principal, "downPayment" to loan.downPayment,
            "interestRate" to loan.rate, "interestMode" to loan.mode, "effectiveRate" to loan.effectiveRate,
            "tenureMonths" to loan.tenure, "startDate" to loan.start, "endDate" to l.rows.lastOrNull()?.due,
            "lateFee" to loan.lateFee?.let { obj("amount" to it.optDouble("amount"), "type" to it.text("type"), "graceDays" to it.optInt("graceDays")) }),
        "lateFees" to obj("outstanding" to l.feesDue),
        "device" to loan.device?.let { obj("brand" to it.text("brand"), "model" to it.text("model"), "imei" to it.text("imei")) },
        "guarantor" to loan.guarantor?.let {
            obj("name" to it.text("name"), "relation" to it.text("relation"), "signed" to (loan.agreement.guarantorSignedOn != null))
        },
        "schedule" to l.rows.map {
            obj("instalmentNo" to it.no, "dueDate" to it.due, "status" to it.status(l.today), "principal" to it.principal,
                "interest" to it.interest, "penalty" to it.penalty, "emi" to it.emi, "paid" to it.paidTotal, "outstanding" to it.left)
        },
        "payments" to l.splits.reversed().map {
            obj("amount" to it.received.amount, "receivedAt" to it.received.on, "method" to it.received.method,
                "penalty" to it.parts[0], "interest" to it.parts[1], "principal" to it.parts[2])
        },
    )
}

internal fun depositDetail(d: Deposit): JSONObject {
    var balance = 0.0
    val rows = d.txns.sortedBy { it.on }.map { t ->
        balance += if (t.credit) t.amount else -t.amount
        obj("direction" to if (t.credit) "credit" else "debit", "type" to t.type, "date" to t.on, "mode" to t.mode,
            "amount" to t.amount, "balanceAfter" to balance)
    }
    return obj(
        "account" to obj("accountType" to d.type, "status" to d.status, "interestRate" to d.rate, "balance" to d.balance,
            "interestAccrued" to d.interestAccrued, "suspendedReason" to d.suspendedReason, "instalment" to d.instalment,
            "paymentType" to d.paymentType, "openDate" to d.open, "maturityDate" to d.maturity,
            "minimumBalance" to d.minimumBalance, "missedInstalments" to d.missed()),
        "projection" to d.projection(),
        "nominee" to d.nominee?.let { obj("name" to it.text("name"), "relation" to it.text("relation")) },
        "transactions" to rows.reversed(),
    )
}

// ─── Profile and KYC ─────────────────────────────────────────────────────────

private fun missing(c: Customer) = listOf("photo", "aadhaar_front", "aadhaar_back", "pan").filter { it !in c.documents }

internal fun profile(c: Customer): JSONObject {
    val a = c.address
    return obj(
        "personal" to obj("name" to c.name, "phone" to c.phone,
            "photoUrl" to if ("photo" in c.documents) "/api/me/documents/photo/file" else null,
            "alternatePhone" to c.alternatePhone, "email" to c.email, "occupation" to c.occupation,
            "monthlyIncome" to c.monthlyIncome, "memberSince" to c.memberSince),
        "kyc" to obj("status" to c.kycStatus, "note" to c.kycNote, "missing" to missing(c),
            "aadhaar" to c.aadhaar?.let(::maskAadhaar), "pan" to c.pan),
        "address" to obj("oneLine" to a?.let { listOf("line", "city", "state", "pin").mapNotNull(it::text).joinToString(", ") }),
        "references" to c.references.objects().map {
            obj("name" to it.text("name"), "phone" to it.text("phone"), "relation" to it.text("relation"), "verified" to it.optBoolean("verified"))
        },
    )
}

internal fun documents(c: Customer): JSONObject {
    val locked = c.kycLocked
    val aadhaarLocked = locked || c.aadhaarVerified
    return obj(
        "kycStatus" to c.kycStatus, "kycNote" to c.kycNote,
        "aadhaarNumber" to c.aadhaar?.let { if (aadhaarLocked) maskAadhaar(it) else it }, "panNumber" to c.pan,
        "aadhaarLocked" to aadhaarLocked, "panLocked" to locked,
        "canResubmit" to (!locked && listOf("photo", "aadhaar_front", "aadhaar_back").all { it in c.documents }),
        "lockedMessage" to if (locked) "Already sent to JMF. Only JMF can change it now." else null,
        "documents" to c.documents.keys.map { obj("slot" to it, "url" to "/api/me/documents/$it/file", "locked" to locked) },
    )
}

// ─── Agreements ──────────────────────────────────────────────────────────────

private fun kindOf(a: Account) = if (a is Loan) "loan" else "deposit"

internal fun agreementList(c: Customer) = (c.loans + c.deposits).map { a ->
    obj("kind" to kindOf(a), "id" to a.id, "label" to a.title, "agreementNo" to a.agreement.no,
        "signed" to (a.agreement.signedOn != null),
        "guarantorSigned" to a.guarantor?.let { a.agreement.guarantorSignedOn != null })
}

internal fun agreement(c: Customer, a: Account, lender: String): JSONObject {
    val g = a.agreement
    return obj(
        "agreement" to obj("agreement_no" to g.no, "signed" to (g.signedOn != null),
            "guarantor_signed" to a.guarantor?.let { g.guarantorSignedOn != null },
            "customer" to obj("name" to c.name), "guarantor" to a.guarantor?.let { obj("name" to it.text("name")) }),
        "html" to agreementHtml(c, a, lender),
    )
}

private fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun agreementHtml(c: Customer, a: Account, lender: String): String {
    val g = a.agreement
    val terms = mutableListOf<Pair<String, String>>()
    val clauses = mutableListOf<String>()
    if (a is Loan) {
        val l = a.ledger()
        a.device?.let { terms += "Phone" to "${it.text("brand")} ${it.text("model")}, IMEI ${it.text("imei")}" }
        terms += "Amount lent" to rupees(a.principal)
        if (a.downPayment > 0) terms += "Down payment" to rupees(a.downPayment)
        terms += "Interest" to "${a.rate}% a year, ${if (a.mode == "flat") "flat" else "reducing balance"}"
        terms += "EMI" to "${rupees(l.emi)} a month for ${a.tenure} months"
        terms += "First and last EMI" to "${l.rows.first().due} to ${l.rows.last().due}"
        terms += "Total payable" to rupees(l.rows.sumOf { it.emi })
        lateFeeText(a.lateFee)?.let { terms += "Late fee" to it }
        clauses += "The borrower repays the loan in ${a.tenure} monthly instalments of ${rupees(l.emi)}, each on its due date."
        clauses += "An instalment not paid within the grace period carries the late fee above."
        a.guarantor?.let { clauses += "${esc(it.text("name"))} (${esc(it.text("relation"))}) guarantees the loan and pays what the borrower does not." }
    } else if (a is Deposit) {
        terms += "Account" to "${a.type}, No. ${a.accountNo}"
        terms += "Interest" to "${a.rate}% a year, compounded quarterly"
        if (a.instalment > 0) terms += "Instalment" to "${rupees(a.instalment)} ${a.paymentType}"
        terms += "Opened" to a.open.toString()
        a.maturity?.let { terms += "Matures" to it.toString() }
        a.nominee?.let { terms += "Nominee" to "${it.text("name")} (${it.text("relation")})" }
        clauses += "${esc(lender)} pays interest at the rate above and returns the balance with interest at maturity."
        clauses += if (a.recurring) "The depositor pays each instalment on time; after ${a.standing.optInt("limit")} missed instalments the account may be suspended."
            else "Money taken out before maturity earns interest at the savings rate."
    }
    fun signature(who: String, on: LocalDate?, png: ByteArray?) =
        "<td><div class=\"sig\">" + (png?.let { "<img src=\"data:image/png;base64,${Base64.getEncoder().encodeToString(it)}\">" } ?: "") +
            "</div>${esc(who)}<br><small>${on?.let { "Signed on $it" } ?: "Not signed yet"}</small></td>"
    return buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Agreement ${esc(g.no)}</title><style>")
        append("body{font-family:sans-serif;font-size:14px;color:#172a4a;margin:12px}table{width:100%;border-collapse:collapse}")
        append("td{padding:6px 4px;border-bottom:1px solid #e5e5e5;vertical-align:top}.sig{height:64px}.sig img{max-height:60px}")
        append("</style></head><body>")
        append("<h2>${if (a is Loan) "Loan" else "Deposit"} agreement</h2><p>No. ${esc(g.no)}</p>")
        append("<p>Between <b>${esc(lender)}</b> and <b>${esc(c.name)}</b>, mobile +91 ${esc(c.phone)}, customer no. ${esc(c.customerNo)}")
        a.guarantor?.let { append(", with <b>${esc(it.text("name"))}</b> as guarantor") }
        append(".</p><table>")
        terms.forEach { (k, v) -> append("<tr><td>${esc(k)}</td><td><b>${esc(v)}</b></td></tr>") }
        append("</table><ol>")
        clauses.forEach { append("<li>$it</li>") }
        append("</ol><h3>Signatures</h3><table><tr>")
        append(signature(c.name, g.signedOn, g.signature))
        a.guarantor?.let { append(signature(it.text("name") ?: "Guarantor", g.guarantorSignedOn, g.guarantorSignature)) }
        append("</tr></table></body></html>")
    }
}

// ─── Passbook ────────────────────────────────────────────────────────────────

internal fun passbook(c: Customer, kind: String?, id: String?, missedLimit: Int): JSONObject {
    val only = kind != null && id != null
    if (only && c.account(kind!!, id!!) == null) throw Fail(404, "No such account")
    val shown = { a: Account -> !only || (kindOf(a) == kind && a.id == id) }
    return obj(
        "customer" to obj("name" to c.name, "customerNo" to c.customerNo, "phone" to c.phone),
        "totals" to obj("depositBalance" to c.deposits.filter { it.held }.sumOf { it.balance },
            "loanOutstanding" to c.loans.sumOf { it.ledger().outstanding }),
        "deposits" to c.deposits.filter(shown).map(::depositBook),
        "loans" to c.loans.filter(shown).map { loanBook(it, missedLimit) },
    )
}

private class Entry(val date: LocalDate, val particulars: String, val mode: String?, val credit: Double?, val debit: Double?)

/** Entries oldest first, each with the running balance (for a loan, what is still owed). */
private fun entries(list: List<Entry>, owed: Boolean = false): List<JSONObject> {
    var balance = 0.0
    return list.sortedBy { it.date }.map { e ->
        balance += ((e.credit ?: 0.0) - (e.debit ?: 0.0)) * (if (owed) -1 else 1)
        obj("date" to e.date, "particulars" to e.particulars, "mode" to e.mode,
            "credit" to (e.credit ?: JSONObject.NULL), "debit" to (e.debit ?: JSONObject.NULL), "balance" to balance)
    }
}

private fun depositBook(d: Deposit) = obj(
    "kind" to "deposit", "id" to d.id, "title" to d.title, "accountNo" to d.accountNo, "status" to d.status,
    "suspendedReason" to d.suspendedReason, "standing" to d.standing, "balance" to d.balance,
    "details" to obj("paymentType" to if (d.paymentType == "OneTime") "One-time" else d.paymentType,
        "instalment" to d.instalment, "interestRate" to d.rate, "openDate" to d.open, "maturityDate" to d.maturity),
    "entries" to entries(d.txns.map { t ->
        val what = when (t.type) {
            "deposit" -> "Deposit"; "interest_credit" -> "Interest credited"; "withdrawal" -> "Withdrawal"
            else -> t.type.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
        Entry(t.on, what, t.mode, t.amount.takeIf { t.credit }, t.amount.takeIf { !t.credit })
    }),
)

/** A loan's balance is what is left to repay: the EMIs (principal and interest) and late fees, less payments. */
private fun loanBook(loan: Loan, missedLimit: Int): JSONObject {
    val l = loan.ledger()
    val grace = loan.lateFee?.optLong("graceDays", 0) ?: 0
    val opening = "${loan.title}${if (loan.device != null) " on EMI" else ""}, ${loan.tenure} EMIs of ${rupees(l.emi)}"
    val list = listOf(Entry(loan.start, opening, null, null, l.rows.sumOf { it.emi }.r2())) +
        l.rows.filter { it.penalty > 0 }.map { Entry(it.due.plusDays(grace + 1), "Late fee, EMI ${it.no}", null, null, it.penalty) } +
        l.splits.map { Entry(it.received.on, "Payment received", it.received.method, it.received.amount, null) }
    return obj(
        "kind" to "loan", "id" to loan.id, "title" to loan.title, "accountNo" to loan.accountNo, "status" to l.status,
        "standing" to obj("automatic" to false, "behind" to l.late.size, "limit" to missedLimit),
        "balance" to l.outstanding, "paidInstalments" to l.paidCount, "totalInstalments" to l.rows.size,
        "nextDue" to l.next?.let { obj("amount" to it.left, "dueDate" to it.due) }, "overdue" to l.overdue,
        "details" to obj("emi" to l.emi, "lateFee" to lateFeeText(loan.lateFee)),
        "entries" to entries(list, owed = true),
    )
}
