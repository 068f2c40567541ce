// Stands in for the lender's backend (the app's /api/*): an HTTP server on 127.0.0.1 with the
// state in memory, loaded from seed.json; the SMS gateway is stdout.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONObject

/** An error answer: the status and the message the app shows. */
internal class Fail(val status: Int, message: String) : Exception(message)

object Backend {
    private val ACCESS_LIFE = Duration.ofMinutes(15)
    private val REFRESH_LIFE = Duration.ofDays(30)
    private val CODE_LIFE = Duration.ofMinutes(5)
    private const val PHONE = "^[6-9]\\d{9}$"
    private const val JSON = "application/json; charset=utf-8"

    private class Access(val who: Customer, val refresh: String, var expires: Instant)
    private class Refresh(val who: Customer, val expires: Instant)
    private class Code(val code: String, val expires: Instant)

    private val random = SecureRandom()
    private var base: String? = null
    private lateinit var db: Db
    private val access = HashMap<String, Access>()
    private val refresh = HashMap<String, Refresh>()
    private val codes = HashMap<String, Code>()

    /** While true every call is answered 503, as a backend that is down. */
    @Volatile var down = false

    /** Starts the server once (per class loader), points the app at it and returns its base URL. */
    @Synchronized
    fun start(): String {
        val url = base ?: run {
            if (!::db.isInitialized) reset()
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { handle(it) }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
            server.start()
            "http://127.0.0.1:${server.address.port}"
        }
        base = url
        System.setProperty("api.base", url)
        return url
    }

    /** Reloads every record from seed.json and forgets all codes and tokens. */
    @Synchronized
    fun reset() {
        val seed = Backend::class.java.getResourceAsStream("/seed.json") ?: error("seed.json is not on the classpath")
        db = Db(JSONObject(seed.use { String(it.readBytes(), Charsets.UTF_8) }))
        access.clear(); refresh.clear(); codes.clear(); down = false
    }

    /** The last code "sent by SMS" to this phone, if it is still unused. */
    @Synchronized
    fun lastCode(phone: String): String? = codes[digits(phone)]?.code

    @Synchronized
    fun expireAccessTokens() = access.values.forEach { it.expires = Instant.EPOCH }

    /** Revokes every token, so the next refresh fails too. */
    @Synchronized
    fun revokeAll() { access.clear(); refresh.clear() }

    /** JMF's office checks the customer's Aadhaar number, which locks it. */
    @Synchronized
    fun verifyAadhaar(phone: String) { db.customer(digits(phone))!!.aadhaarVerified = true }

    /** Signs an existing customer in without the SMS step: (access token, refresh token). */
    @Synchronized
    fun tokensFor(phone: String): Pair<String, String> {
        val t = issue(db.customer(digits(phone)) ?: error("No customer with phone $phone"))
        return t.getString("access_token") to t.getString("refresh_token")
    }

    // ─── HTTP plumbing ───────────────────────────────────────────────────────

    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    private class Call(x: HttpExchange) {
        val method: String = x.requestMethod
        val path: String = x.requestURI.path
        val query: Map<String, String> = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val bearer: String? = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val type: String = x.requestHeaders.getFirst("Content-Type").orEmpty()
        val body: ByteArray = x.requestBody.readBytes()
        var args = emptyList<String>()

        /** True when this is [verb] on [pattern]; each "*" segment is captured into [args]. */
        fun on(verb: String, pattern: String): Boolean {
            val want = pattern.split('/')
            val got = path.split('/')
            if (verb != method || want.size != got.size || want.indices.any { want[it] != "*" && want[it] != got[it] }) return false
            args = want.indices.filter { want[it] == "*" }.map { got[it] }
            return true
        }

        fun json(): JSONObject = try {
            JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" })
        } catch (e: Exception) {
            throw Fail(400, "The request body must be JSON")
        }

        /** The bytes of the multipart field "image". */
        fun image(): ByteArray {
            val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
                ?: throw Fail(400, "Send the picture as multipart/form-data")
            val text = String(body, Charsets.ISO_8859_1)
            val delimiter = "--$boundary"
            var at = text.indexOf(delimiter)
            while (at >= 0) {
                val head = text.indexOf("\r\n\r\n", at).takeIf { it >= 0 } ?: break
                val end = text.indexOf("\r\n$delimiter", head).takeIf { it >= 0 } ?: break
                if ("name=\"image\"" in text.substring(at, head)) {
                    return body.copyOfRange(head + 4, end).takeIf { it.isNotEmpty() } ?: throw Fail(400, "The picture is empty")
                }
                at = end + 2
            }
            throw Fail(400, "Attach the picture as the \"image\" field")
        }
    }

    private fun handle(x: HttpExchange) {
        val reply = try {
            synchronized(this) { route(Call(x)) }
        } catch (e: Fail) {
            Reply(e.status, JSON, obj("success" to false, "message" to e.message).toString().toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JSON, obj("success" to false, "message" to "Server error: $e").toString().toByteArray())
        }
        x.responseHeaders.add("Content-Type", reply.type)
        x.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        x.responseBody.use { it.write(reply.bytes) }
    }

    private fun ok(data: Any?, message: String = "OK") =
        Reply(200, JSON, obj("success" to true, "message" to message, "data" to (data ?: JSONObject.NULL)).toString().toByteArray())

    private fun file(bytes: ByteArray, type: String? = null) = Reply(200, type ?: imageType(bytes), bytes)

    private fun imageType(b: ByteArray) = if (b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte()) "image/png" else "image/jpeg"

    private fun digits(phone: String) = phone.filter(Char::isDigit).takeLast(10)

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ─── Routes ──────────────────────────────────────────────────────────────

    private fun route(c: Call): Reply = with(c) {
        when {
            down -> throw Fail(503, "The service is down for a while. Try again later.")
            on("POST", "/api/auth/otp/send") -> sendCode(json())
            on("POST", "/api/auth/otp/verify") -> verifyCode(json())
            on("POST", "/api/me/refresh") -> renew(json())
            on("POST", "/api/me/logout") -> logout(json())
            on("GET", "/api/settings/loans") -> ok(db.settings.getJSONObject("loans"))
            on("GET", "/api/settings/deposits") -> ok(db.settings.getJSONObject("deposits"))
            on("GET", "/api/settings/payments") -> ok(db.settings.getJSONObject("payments"))
            path.startsWith("/api/me/") -> me(c, signedIn(c))
            else -> throw Fail(404, "No such endpoint: $method $path")
        }
    }

    private fun me(c: Call, me: Customer): Reply = with(c) {
        when {
            on("GET", "/api/me/portfolio") -> ok(portfolio(me))
            on("GET", "/api/me/loans/*") -> ok(loanDetail(me.loans.find { it.id == args[0] } ?: throw Fail(404, "No such loan")))
            on("GET", "/api/me/deposits/*") -> ok(depositDetail(me.deposits.find { it.id == args[0] } ?: throw Fail(404, "No such deposit")))
            on("GET", "/api/me/agreements") -> ok(agreementList(me))
            on("GET", "/api/me/agreements/*/*") -> ok(agreement(me, account(me, args[0], args[1]), lender()))
            on("POST", "/api/me/agreements/*/*/sign") -> sign(me, account(me, args[0], args[1]), query["who"] == "guarantor", image())
            on("GET", "/api/me/profile") -> ok(profile(me))
            on("GET", "/api/me/documents") -> ok(documents(me))
            on("PATCH", "/api/me/documents/numbers") -> saveNumbers(me, json())
            on("POST", "/api/me/documents/submit") -> submitKyc(me)
            on("POST", "/api/me/documents/*") -> saveDocument(me, args[0], image())
            on("GET", "/api/me/documents/*/file") -> file(me.documents[args[0]] ?: throw Fail(404, "No such document"))
            on("GET", "/api/me/passbook") -> ok(passbook(me, query["kind"], query["id"], db.missedLimit))
            on("GET", "/api/me/passbook/pdf") -> file(passbookPdf(passbook(me, query["kind"], query["id"], db.missedLimit)), "application/pdf")
            on("GET", "/api/me/passbook/statement/pdf") -> file(statementPdf(passbook(me, query["kind"], query["id"], db.missedLimit)), "application/pdf")
            on("POST", "/api/me/applications/upload") -> upload(image())
            on("GET", "/api/me/applications/upload/*") -> file(db.uploads[args[0]] ?: throw Fail(404, "No such upload"))
            on("GET", "/api/me/applications") -> ok(obj("loans" to me.applications.filter { it.text("kind") == "loan" },
                "deposits" to me.applications.filter { it.text("kind") == "deposit" }))
            on("POST", "/api/me/applications/loan") -> applyLoan(me, json())
            on("POST", "/api/me/applications/deposit") -> applyDeposit(me, json())
            on("POST", "/api/me/applications/*/*/cancel") -> cancel(me, args[0], args[1])
            on("GET", "/api/me/payments") -> ok(me.payments.sortedByDescending { it.text("createdAt") })
            on("POST", "/api/me/payments") -> pay(me, json())
            else -> throw Fail(404, "No such endpoint: $method $path")
        }
    }

    private fun lender() = db.settings.getJSONObject("payments").text("payeeName") ?: "JMF Finance"

    private fun account(me: Customer, kind: String, id: String) = me.account(kind, id) ?: throw Fail(404, "No such $kind")

    // ─── Sign-in ─────────────────────────────────────────────────────────────

    private fun sendCode(j: JSONObject): Reply {
        val phone = j.text("phone").orEmpty()
        if (!phone.matches(Regex(PHONE))) throw Fail(400, "Enter a valid 10-digit mobile number")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[phone] = Code(code, Instant.now() + CODE_LIFE)
        println("SMS to +91$phone: your code is $code")
        return ok(obj("isNew" to (db.customer(phone) == null)), "We sent a code to +91 $phone")
    }

    private fun verifyCode(j: JSONObject): Reply {
        val phone = j.text("phone").orEmpty()
        if (!phone.matches(Regex(PHONE))) throw Fail(400, "Enter a valid 10-digit mobile number")
        val sent = codes[phone]
        if (sent == null || sent.expires < Instant.now() || sent.code != j.text("code")) throw Fail(400, "That code is wrong or has expired")
        val who = db.customer(phone) ?: run {
            val name = j.text("name")?.trim()?.takeIf { it.length >= 2 } ?: throw Fail(400, "Enter your full name")
            Customer("JMF" + db.nextId("").padStart(5, '0'), name, phone, today()).also { db.customers += it }
        }
        codes.remove(phone)
        return ok(issue(who).put("customer", obj("name" to who.name, "phone" to who.phone)), "Signed in")
    }

    private fun issue(who: Customer): JSONObject {
        val r = token()
        val a = token()
        refresh[r] = Refresh(who, Instant.now() + REFRESH_LIFE)
        access[a] = Access(who, r, Instant.now() + ACCESS_LIFE)
        return obj("access_token" to a, "refresh_token" to r)
    }

    private fun signedIn(c: Call): Customer {
        val a = access[c.bearer ?: ""] ?: throw Fail(401, "Please sign in again")
        if (a.expires < Instant.now()) throw Fail(401, "Your session has expired")
        return a.who
    }

    private fun renew(j: JSONObject): Reply {
        val old = j.text("refresh_token").orEmpty()
        val r = refresh.remove(old)?.takeIf { it.expires > Instant.now() } ?: throw Fail(401, "Please sign in again")
        return ok(issue(r.who), "Renewed")
    }

    private fun logout(j: JSONObject): Reply {
        val r = j.text("refresh_token").orEmpty()
        refresh.remove(r)
        access.values.removeIf { it.refresh == r }
        return ok(null, "Signed out")
    }

    // ─── Agreements and KYC ──────────────────────────────────────────────────

    private fun sign(me: Customer, a: Account, guarantor: Boolean, png: ByteArray): Reply {
        val g = a.agreement
        when {
            !guarantor && g.signedOn != null -> throw Fail(409, "You have already signed this agreement")
            guarantor && a.guarantor == null -> throw Fail(409, "This agreement has no guarantor")
            guarantor && g.signedOn == null -> throw Fail(409, "You sign first, then your guarantor")
            guarantor && g.guarantorSignedOn != null -> throw Fail(409, "Your guarantor has already signed")
        }
        if (guarantor) { g.guarantorSignedOn = today(); g.guarantorSignature = png } else { g.signedOn = today(); g.signature = png }
        return ok(agreement(me, a, lender()), "Agreement signed")
    }

    private fun saveDocument(me: Customer, slot: String, bytes: ByteArray): Reply {
        if (slot !in KYC_SLOTS) throw Fail(404, "No such document")
        if (me.kycLocked) throw Fail(409, "Already sent to JMF. Only JMF can change it now.")
        me.documents[slot] = bytes
        return ok(documents(me), "Photo saved")
    }

    private fun saveNumbers(me: Customer, j: JSONObject): Reply {
        if (me.kycLocked) throw Fail(409, "Already sent to JMF. Only JMF can change it now.")
        val aadhaar = j.text("aadhaar")?.filter { !it.isWhitespace() }
        val pan = j.text("pan")?.trim()?.uppercase()
        if (aadhaar == null && pan == null) throw Fail(400, "Enter your Aadhaar or PAN number")
        if (aadhaar != null && me.aadhaarVerified) throw Fail(409, "JMF has checked your Aadhaar. Only JMF can change it now.")
        if (aadhaar != null && !aadhaar.matches(Regex("^\\d{12}$"))) throw Fail(400, "Aadhaar has 12 digits")
        if (pan != null && !pan.matches(Regex("^[A-Z]{5}\\d{4}[A-Z]$"))) throw Fail(400, "That PAN doesn't look right, e.g. ABCDE1234F")
        aadhaar?.let { me.aadhaar = it }
        pan?.let { me.pan = it }
        return ok(documents(me), "Saved")
    }

    private fun submitKyc(me: Customer): Reply {
        if (me.kycLocked) throw Fail(409, "Already sent to JMF. Only JMF can change it now.")
        if (!documents(me).getBoolean("canResubmit")) throw Fail(409, "Take your photo and both sides of your Aadhaar first")
        me.kycStatus = "submitted"
        me.kycNote = null
        return ok(documents(me), "Sent to JMF. We'll let you know once they are checked.")
    }

    // ─── Requests and payments ───────────────────────────────────────────────

    private fun upload(bytes: ByteArray): Reply {
        val id = db.nextId("U")
        db.uploads[id] = bytes
        return ok(obj("url" to "/api/me/applications/upload/$id"), "Uploaded")
    }

    private fun applyLoan(me: Customer, j: JSONObject): Reply {
        val amount = j.optDouble("amount", Double.NaN)
        val months = j.optInt("tenure_months", 0)
        if (!(amount >= 1000)) throw Fail(400, "Enter an amount of at least ₹1,000")
        if (j.text("purpose") == null) throw Fail(400, "Tell JMF what the loan is for")
        if (months !in 1..120) throw Fail(400, "Choose between 1 and 120 months")
        val request = obj("id" to db.nextId("A"), "kind" to "loan", "status" to "pending", "createdAt" to stamp(),
            "amount" to amount, "loanType" to (j.text("loan_type") ?: "Personal"), "tenureMonths" to months,
            "purpose" to j.text("purpose"), "monthlyIncome" to j.opt("monthly_income"), "employment" to j.text("employment"),
            "guarantor" to j.optJSONObject("guarantor"))
        me.applications += request
        return ok(request, "Request sent to JMF")
    }

    private fun applyDeposit(me: Customer, j: JSONObject): Reply {
        val type = j.text("account_type").orEmpty()
        val rates = db.settings.getJSONObject("deposits").getJSONObject("rates")
        val amount = j.optDouble("amount", Double.NaN)
        val pays = j.text("payment_type") ?: "Monthly"
        val months = j.optInt("tenure_months", 0)
        if (!rates.has(type)) throw Fail(400, "Choose a Recurring Deposit, Fixed Deposit or Savings")
        if (!(amount > 0)) throw Fail(400, "Enter an amount")
        if (pays !in listOf("Daily", "Weekly", "Monthly", "OneTime")) throw Fail(400, "Choose daily, weekly, monthly or one-time")
        if (type != "Savings" && months <= 0) throw Fail(400, "Choose how many months")
        val request = obj("id" to db.nextId("A"), "kind" to "deposit", "status" to "pending", "createdAt" to stamp(),
            "amount" to amount, "accountType" to type, "paymentType" to pays, "tenureMonths" to months)
        me.applications += request
        return ok(request, "Request sent to JMF")
    }

    private fun cancel(me: Customer, kind: String, id: String): Reply {
        val request = me.applications.find { it.text("kind") == kind && it.text("id") == id } ?: throw Fail(404, "No such request")
        if (request.text("status") != "pending") throw Fail(409, "Only a request still waiting for JMF can be withdrawn")
        request.put("status", "cancelled")
        return ok(request, "Request withdrawn")
    }

    private fun pay(me: Customer, j: JSONObject): Reply {
        val kind = j.text("kind").orEmpty()
        val amount = j.optDouble("amount", Double.NaN)
        val method = j.text("method").orEmpty()
        val reference = j.text("reference")?.trim().orEmpty()
        val a = me.account(kind, j.text("accountId").orEmpty()) ?: throw Fail(404, "No such account")
        if (!(amount > 0)) throw Fail(400, "Enter the amount you paid")
        if (method !in listOf("UPI", "Bank transfer")) throw Fail(400, "Choose UPI or bank transfer")
        if (reference.length < 6) throw Fail(400, "Enter the payment reference (UTR), at least 6 characters")
        val payment = obj("id" to db.nextId("P"), "kind" to kind, "accountId" to a.id,
            "title" to "${if (a is Loan) "EMI" else "Deposit"}, ${a.title}", "amount" to amount, "method" to method,
            "reference" to reference, "createdAt" to stamp(), "paidOn" to today(), "status" to "pending")
        me.payments += payment
        return ok(payment, "Payment sent. JMF will check it.")
    }
}
