/*
 * Tests the My requests and My payments screens and the payment form. Each test reads a screen as
 * the flat list of texts from Ui.texts and finds values by their offset from a known label, so the
 * checks depend on the order in which rows lay out their texts. After each action the backend is
 * read to confirm the change reached it, and the validation cases check that nothing new was
 * posted.
 */
package com.zalroren.finance

import com.zalroren.finance.Ui.checked
import com.zalroren.finance.Ui.fromHome
import com.zalroren.finance.Ui.read
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zalroren.finance.api.Api
import com.zalroren.finance.ui.LoanActivity
import com.zalroren.finance.ui.MainActivity
import com.zalroren.finance.ui.PaymentsActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 10, 11 and 12: My requests, My payments, and telling JMF about a UPI or bank payment. */
@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    @Before fun setUp() { Ui.setUp(); Ui.signIn() }

    @Test fun requestsPendingFirstWithdrawnAndApprovedLoanOpens() {
        // A newer request, so "pending first" and "newest first" part ways once it is withdrawn.
        runBlocking { Api(RuntimeEnvironment.getApplication()).post("/api/me/applications/deposit", JSONObject()
            .put("account_type", "Recurring Deposit").put("amount", 700).put("payment_type", "Weekly").put("tenure_months", 6)) }
        // Opened from the home card, so the list includes the deposit request posted just before.
        val requests = fromHome("My requests")
        Ui.see(requests, "2 waiting for JMF")
        var t = Ui.texts(requests)
        // Pending requests come first, newest first among them: the new ₹700 comes above the
        // fixture's ₹1,000, then the approved ₹50,000 loan.
        assertEquals(listOf("₹700", "₹1,000", "₹50,000"), t.filter { it in setOf("₹700", "₹1,000", "₹50,000") })
        // A card's status text sits just before its amount.
        assertEquals("Approved", t[t.indexOf("₹50,000") - 1])

        Ui.tap(requests, "Withdraw request")  // the first card's: the ₹700 request
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Ui.see(requests, "Withdrawn")
        Ui.see(requests, "1 waiting for JMF")
        t = Ui.texts(requests)
        // A withdrawn request sorts after the pending ones, so ₹700 now follows ₹1,000 even though
        // it is newer.
        assertEquals(listOf("₹1,000", "₹700", "₹50,000"), t.filter { it in setOf("₹700", "₹1,000", "₹50,000") })
        assertEquals(listOf("Waiting", "Withdrawn"), listOf(t[t.indexOf("₹1,000") - 1], t[t.indexOf("₹700") - 1]))
        val asked = read("/api/me/applications").getJSONArray("deposits")
        // The backend keeps creation order: the fixture's pending request, then the withdrawn one,
        // now cancelled.
        assertEquals(listOf("pending", "cancelled"), (0..1).map { asked.getJSONObject(it).getString("status") })

        Ui.tap(requests, "See the loan")
        val loan = Ui.follow(requests)
        assertTrue(loan is LoanActivity)
        assertEquals("L1001", loan.intent.getStringExtra("id"))
        Ui.see(loan, "Amount lent")
        assertTrue(Ui.shows(loan, "₹50,000"))
    }

    @Test fun paymentsShowTotalStatusesAndReason() {
        val payments = fromHome("My payments")
        Ui.see(payments, "History")
        val t = Ui.texts(payments)
        assertTrue(t.any { it.startsWith("1 being checked") })
        assertEquals("Recorded", t[t.indexOf("₹4,728") + 1])  // only P4001 is approved
        // Each row: title, date and method, amount, status.
        assertEquals("Recorded", t[t.indexOf("EMI, Personal loan") + 3])
        // Each payment's status is three texts after its title, and the reason for a refusal
        // follows the status.
        assertEquals("Checking", t[t.indexOf("EMI, Vivo Y28 5G") + 3])
        assertEquals("Not accepted", t[t.indexOf("Deposit, Recurring Deposit") + 3])
        assertEquals("No credit with this reference reached JMF's account. Check the UTR and send it again.",
            t[t.indexOf("Deposit, Recurring Deposit") + 4])
    }

    @Test fun paymentSentFromMyPaymentsIsBeingChecked() {
        val main = Ui.launch(MainActivity::class.java)
        Ui.tap(main, "My payments")
        // Built with a controller so the list can be resumed later, which makes it reload.
        val payments = Robolectric.buildActivity(PaymentsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        Ui.see(payments.get(), "1 being checked")
        Ui.tap(payments.get(), "Pay now")
        val pay = Ui.follow(payments.get())
        // No account named: it opens on the loan whose payment is next.
        Ui.see(pay, "Paying into")
        assertNull(pay.intent.getStringExtra("id"))
        val next = read("/api/me/portfolio").getJSONObject("nextPayment")
        // Ui.checked gives the selected options: the loan whose payment is next, with its amount,
        // and UPI chosen by default.
        assertEquals(listOf("${next.getString("title")} · ₹4,728", "UPI"), checked(pay))

        Ui.tap(pay, "Bank transfer")
        Ui.type(pay, "UTR / reference number", "SBIN61234567")
        Ui.tap(pay, "I have paid")
        Ui.idleUntil { pay.isFinishing }
        // Resuming reloads the list, which should now count the new payment.
        payments.pause().stop().restart().resume()
        Ui.see(payments.get(), "2 being checked")
        val t = Ui.texts(payments.get())
        // The row is found by its date-and-method text: the title comes just before it, and the
        // amount and status after it.
        val row = t.indexOfFirst { it.endsWith("Bank transfer, UTR SBIN61234567") }
        assertEquals(listOf("EMI, Personal loan", "₹4,728", "Checking"), listOf(t[row - 1], t[row + 1], t[row + 2]))
    }

    @Test fun missingAmountOrShortReferenceIsNotSent() {
        val pay = fromHome("Tap to pay by UPI or bank")  // the next-EMI card
        // The next-EMI card passes the next payment's loan id to the form.
        assertEquals(read("/api/me/portfolio").getJSONObject("nextPayment").getString("loanId"),
            pay.intent.getStringExtra("id"))
        Ui.see(pay, "Paying into")
        // An empty amount is refused even when the reference is valid.
        Ui.type(pay, "Amount you paid (₹)", "")
        Ui.type(pay, "UTR / reference number", "412356789012")
        Ui.tap(pay, "I have paid")
        Ui.see(pay, "Enter the amount you paid")
        Ui.type(pay, "Amount you paid (₹)", "4728")
        // A five-character reference is refused.
        Ui.type(pay, "UTR / reference number", "41235")
        Ui.tap(pay, "I have paid")
        Ui.see(pay, "Enter the UTR or reference of your payment")
        assertFalse(pay.isFinishing)
        // The fixture's three payments are still the only ones, so neither attempt was posted.
        assertEquals(3, runBlocking { Api(RuntimeEnvironment.getApplication()).getList("/api/me/payments") }.length())
    }
}

