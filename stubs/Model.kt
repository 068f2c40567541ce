// Stands in for the lender's database and ledger rules: the state loaded from seed.json and the
// figures derived from it (EMI schedules, late fees, balances, maturity projections).
package stubs

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads a seed JSON into an in-memory Db of customers, each with loans, deposits and request and
 * payment records, whose dates may be given relative to today. Loan.ledger rebuilds the instalment
 * schedule on every call. It charges a late fee, once, to each instalment still short after its
 * grace days, as of each payment date and then of today. It then spreads each payment, oldest
 * instalment first, over penalty, interest and principal. Ledger turns that schedule into totals.
 * Deposit works out its balance, missed instalments, automatic suspension and a
 * quarterly-compounded maturity projection from its transaction list.
 */
internal fun today(): LocalDate = LocalDate.now()

internal fun stamp(t: ZonedDateTime = ZonedDateTime.now()): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").format(t)

/** A seed date: "today", an offset from today such as "-30d", "+5d" or "-4m+5d", or an ISO date. */
internal fun seedDate(s: String): LocalDate = when {
    s == "today" -> today()
    s.matches(Regex("([+-]\\d+[dmy])+")) -> Regex("([+-]\\d+)([dmy])").findAll(s).fold(today()) { d, m ->
        val n = m.groupValues[1].toLong()
        when (m.groupValues[2]) { "d" -> d.plusDays(n); "m" -> d.plusMonths(n); else -> d.plusYears(n) }
    }
    else -> LocalDate.parse(s)
}

internal fun Double.r2(): Double = Math.round(this * 100) / 100.0

/** A string field, or null when missing, JSON null or blank. */
internal fun JSONObject.text(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/** Builds a JSON object, leaving out null values; dates become ISO strings, lists arrays. */
internal fun obj(vararg kv: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((k, v) in kv) if (v != null) put(k, toJson(v)) }

internal fun toJson(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is LocalDate -> v.toString()
    is Double -> v.r2()
    is Iterable<*> -> JSONArray().apply { v.forEach { put(toJson(it)) } }
    else -> v
}

internal class Db(seed: JSONObject) {
    val settings: JSONObject = seed.getJSONObject("settings")
    val customers: MutableList<Customer> = seed.getJSONArray("customers").objects().mapTo(mutableListOf()) { Customer.of(it, this) }
    val uploads = HashMap<String, ByteArray>()
    private var seq = 5000

    val missedLimit get() = settings.optInt("missedLimit", 3)

    fun nextId(prefix: String) = prefix + (++seq)
    fun customer(phone: String) = customers.find { it.phone == phone }
}

internal class Customer(val customerNo: String, var name: String, val phone: String, val memberSince: LocalDate) {
    var alternatePhone: String? = null
    var email: String? = null
    var occupation: String? = null
    var monthlyIncome: String? = null
    var address: JSONObject? = null
    var references = JSONArray()
    var kycStatus = "pending"
    var kycNote: String? = null
    var aadhaar: String? = null
    var aadhaarVerified = false
    var pan: String? = null
    val documents = LinkedHashMap<String, ByteArray>()
    val loans = mutableListOf<Loan>()
    val deposits = mutableListOf<Deposit>()
    /** Requests and payments sent from the app, kept in the shape the app reads. */
    val applications = mutableListOf<JSONObject>()
    val payments = mutableListOf<JSONObject>()

    val kycLocked get() = kycStatus == "submitted" || kycStatus == "verified"

    fun account(kind: String, id: String): Account? = when (kind) {
        "loan" -> loans.find { it.id == id }
        "deposit" -> deposits.find { it.id == id }
        else -> null
    }

    companion object {
        fun of(j: JSONObject, db: Db) = Customer(j.getString("customerNo"), j.getString("name"), j.getString("phone"),
            seedDate(j.getString("memberSince"))).apply {
            alternatePhone = j.text("alternatePhone")
            email = j.text("email")
            occupation = j.text("occupation")
            monthlyIncome = j.text("monthlyIncome")
            address = j.optJSONObject("address")
            references = j.optJSONArray("references") ?: JSONArray()
            j.optJSONObject("kyc")?.let { k ->
                kycStatus = k.text("status") ?: "pending"
                kycNote = k.text("note")
                aadhaar = k.text("aadhaar")
                pan = k.text("pan")
                k.optJSONObject("documents")?.let { d ->
                    d.keys().forEach { slot -> documents[slot] = Base64.getDecoder().decode(d.getString(slot)) }
                }
            }
            j.optJSONArray("loans").objects().mapTo(loans) { Loan(it) }
            j.optJSONArray("deposits").objects().mapTo(deposits) { Deposit(it, db.missedLimit) }
            j.optJSONArray("applications").objects().mapTo(applications) { record(it) }
            j.optJSONArray("payments").objects().mapTo(payments) { record(it) }
        }

        /** A request or payment from the seed, its relative dates resolved. */
        private fun record(j: JSONObject) = JSONObject(j.toString()).apply {
            j.text("createdAt")?.let { put("createdAt", stamp(seedDate(it).atTime(10, 30).atZone(ZoneId.systemDefault()))) }
            j.text("paidOn")?.let { put("paidOn", seedDate(it).toString()) }
        }
    }
}

/** Who signed the account's agreement and when; signatures are the PNGs drawn in the app. */
internal class Agreement(j: JSONObject) {
    val no: String = j.getString("no")
    var signedOn: LocalDate? = j.text("signedOn")?.let(::seedDate)
    var guarantorSignedOn: LocalDate? = j.text("guarantorSignedOn")?.let(::seedDate)
    var signature: ByteArray? = null
    var guarantorSignature: ByteArray? = null
}

internal sealed interface Account {
    val id: String
    val accountNo: String
    val title: String
    val agreement: Agreement
    val guarantor: JSONObject?
}

internal class Received(val amount: Double, val on: LocalDate, val method: String)

internal class Instalment(val no: Int, val due: LocalDate, val principal: Double, val interest: Double) {
    var penalty = 0.0
    /** What has been paid toward this instalment's penalty, interest and principal. */
    val paid = DoubleArray(3)

    val emi get() = (principal + interest).r2()
    val paidTotal get() = paid.sum().r2()
    val left get() = (emi + penalty - paidTotal).r2()
    val settled get() = left <= 0.0
    fun owed(part: Int) = doubleArrayOf(penalty, interest, principal)[part]

    fun status(today: LocalDate) = when {
        settled -> "paid"
        due < today -> "overdue"
        paidTotal > 0 -> "partial"
        else -> "upcoming"
    }
}

/** One payment received, split into the penalty, interest and principal it paid. */
internal class Split(val received: Received) {
    val parts = DoubleArray(3)
}

internal class Loan(j: JSONObject) : Account {
    override val id: String = j.getString("id")
    override val accountNo: String = j.getString("accountNo")
    override val agreement = Agreement(j.getJSONObject("agreement"))
    override val guarantor: JSONObject? = j.optJSONObject("guarantor")
    val loanType: String = j.text("loanType") ?: "Personal"
    val principal = j.getDouble("principal")
    val downPayment = j.optDouble("downPayment", 0.0)
    val rate = j.getDouble("interestRate")
    val mode: String = j.text("interestMode") ?: "reducing"
    val tenure = j.getInt("tenureMonths")
    val start = seedDate(j.getString("start"))
    val lateFee: JSONObject? = j.optJSONObject("lateFee")
    val device: JSONObject? = j.optJSONObject("device")
    val received = j.optJSONArray("payments").objects()
        .mapTo(mutableListOf()) { Received(it.getDouble("amount"), seedDate(it.getString("receivedAt")), it.text("method") ?: "cash") }

    override val title get() = device?.let { "${it.text("brand").orEmpty()} ${it.text("model").orEmpty()}".trim() } ?: "$loanType loan"

    /** Equal instalments: reducing balance or flat interest, the EMI rounded to the rupee. */
    private fun instalments(): List<Instalment> {
        val due = { k: Int -> start.plusMonths(k.toLong()) }
        if (mode == "flat") {
            val interest = (principal * rate / 100 * tenure / 12).r2()
            val emi = Math.round((principal + interest) / tenure).toDouble()
            val i = (interest / tenure).r2()
            return (1..tenure).map { k ->
                if (k < tenure) Instalment(k, due(k), (emi - i).r2(), i)
                else Instalment(k, due(k), (principal - (emi - i) * (tenure - 1)).r2(), (interest - i * (tenure - 1)).r2())
            }
        }
        val r = rate / 1200
        val emi = Math.round(if (r == 0.0) principal / tenure else principal * r * (1 + r).pow(tenure) / ((1 + r).pow(tenure) - 1)).toDouble()
        var balance = principal
        return (1..tenure).map { k ->
            val i = (balance * r).r2()
            val p = if (k < tenure) (emi - i).r2() else balance.r2()
            balance = (balance - p).r2()
            Instalment(k, due(k), p, i)
        }
    }

    private fun fee(emi: Double): Double {
        val f = lateFee ?: return 0.0
        val amount = f.optDouble("amount", 0.0)
        return (if (f.text("type") == "percent") emi * amount / 100 else amount).r2()
    }

    /** The schedule with late fees charged and every payment applied, oldest instalment first. */
    fun ledger(today: LocalDate = today()): Ledger {
        val rows = instalments()
        val grace = lateFee?.optLong("graceDays", 0) ?: 0
        fun charge(asOf: LocalDate) = rows
            .filter { it.penalty == 0.0 && (it.paid[1] + it.paid[2]).r2() < it.emi && it.due.plusDays(grace) < asOf }
            .forEach { it.penalty = fee(it.emi) }
        val splits = received.sortedBy { it.on }.map { r ->
            charge(r.on)
            Split(r).also { s ->
                var left = r.amount
                for (row in rows) for (part in 0..2) {
                    val take = minOf(left, row.owed(part) - row.paid[part]).r2()
                    if (take > 0) { row.paid[part] += take; s.parts[part] += take; left = (left - take).r2() }
                }
            }
        }
        charge(today)
        return Ledger(this, rows, splits, today)
    }

    /** The annual reducing-balance rate that the flat EMIs amount to. */
    val effectiveRate: Double get() {
        if (mode != "flat") return rate
        val emis = instalments().map { it.emi }
        val worth = { m: Double -> emis.withIndex().sumOf { (k, e) -> e / (1 + m).pow(k + 1) } }
        var lo = 0.0; var hi = 1.0
        repeat(60) { val mid = (lo + hi) / 2; if (worth(mid) > principal) lo = mid else hi = mid }
        return (lo * 1200).r2()
    }
}

internal class Ledger(val loan: Loan, val rows: List<Instalment>, val splits: List<Split>, val today: LocalDate) {
    val paidCount = rows.count { it.settled }
    val next = rows.firstOrNull { !it.settled }
    val late = rows.filter { !it.settled && it.due < today }
    val outstanding = rows.sumOf { it.left }.r2()
    val overdue = late.sumOf { it.left }.r2()
    val daysPastDue = late.firstOrNull()?.let { ChronoUnit.DAYS.between(it.due, today) } ?: 0
    val payable = rows.sumOf { it.emi + it.penalty }.r2()
    val paid = rows.sumOf { it.paidTotal }.r2()
    val feesDue = rows.sumOf { it.penalty - it.paid[0] }.r2()
    val emi = rows.firstOrNull()?.emi ?: 0.0
    val status = if (next == null) "completed" else "active"
    val progress = if (rows.isEmpty()) 100 else paidCount * 100 / rows.size
}

internal class Txn(val type: String, val on: LocalDate, val mode: String?, val amount: Double) {
    val credit get() = type == "deposit" || type == "interest_credit"
}

internal class Deposit(j: JSONObject, private val missedLimit: Int) : Account {
    override val id: String = j.getString("id")
    override val accountNo: String = j.getString("accountNo")
    override val agreement = Agreement(j.getJSONObject("agreement"))
    override val guarantor: JSONObject? = null
    val type: String = j.getString("accountType")
    val rate = j.getDouble("interestRate")
    val instalment = j.optDouble("instalment", 0.0)
    val paymentType: String = j.text("paymentType") ?: "OneTime"
    val tenure = j.optLong("tenureMonths", 0)
    val open = seedDate(j.getString("openDate"))
    val minimumBalance = j.optDouble("minimumBalance", 0.0)
    private val heldStatus: String = j.text("status") ?: "Active"
    private val heldReason: String? = j.text("suspendedReason")
    val nominee: JSONObject? = j.optJSONObject("nominee")
    val txns = j.optJSONArray("transactions").objects()
        .mapTo(mutableListOf()) { Txn(it.getString("type"), seedDate(it.getString("date")), it.text("mode"), it.getDouble("amount")) }

    override val title get() = type
    val maturity: LocalDate? get() = if (type == "Savings" || tenure <= 0) null else open.plusMonths(tenure)
    val recurring get() = maturity != null && paymentType != "OneTime"
    val balance get() = txns.sumOf { if (it.credit) it.amount else -it.amount }.r2()
    val interestAccrued get() = txns.filter { it.type == "interest_credit" }.sumOf { it.amount }.r2()
    private val made get() = txns.count { it.type == "deposit" }

    /** Instalment due dates from opening until maturity. */
    private fun dues(): Sequence<LocalDate> = generateSequence(open) {
        when (paymentType) { "Daily" -> it.plusDays(1); "Weekly" -> it.plusWeeks(1); else -> it.plusMonths(1) }
    }.takeWhile { it < maturity!! }

    fun missed(today: LocalDate = today()) =
        if (!recurring) 0 else (dues().takeWhile { it < today }.count() - made).coerceAtLeast(0)

    private val autoSuspended get() = heldStatus == "Active" && recurring && missed() >= missedLimit
    val status get() = if (autoSuspended) "Suspended" else heldStatus
    /** Still the customer's money: counts toward the totals. */
    val held get() = status == "Active" || status == "Suspended"
    val suspendedReason get() = if (autoSuspended) "${missed()} instalments missed" else heldReason
    val standing get() = obj("automatic" to recurring, "behind" to missed(), "limit" to missedLimit)

    /** Balance plus the instalments still to come, each compounded quarterly to maturity. */
    fun projection(today: LocalDate = today()): JSONObject {
        val end = maturity
        if (end == null || status != "Active" || !end.isAfter(today)) return obj("projectable" to false)
        val growth = { from: LocalDate -> (1 + rate / 400).pow(4 * ChronoUnit.DAYS.between(from, end) / 365.0) }
        val coming = if (recurring) dues().drop(made).map { maxOf(it, today) }.toList() else emptyList()
        val value = balance * growth(today) + coming.sumOf { instalment * growth(it) }
        val paidIn = txns.sumOf { when (it.type) { "deposit" -> it.amount; "withdrawal" -> -it.amount; else -> 0.0 } }
        val invested = paidIn + coming.size * instalment
        return obj("projectable" to true, "totalInvested" to invested, "interestEarned" to value - invested,
            "maturityValue" to value, "maturityDate" to end, "interestRate" to rate, "compounding" to "quarterly")
    }
}
