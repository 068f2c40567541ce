package com.zalroren.finance

import com.zalroren.finance.Ui.after
import com.zalroren.finance.Ui.checked
import com.zalroren.finance.Ui.money
import android.app.Activity
import com.zalroren.finance.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Jobs 3 and 4: a loan and a deposit opened from their tabs, and paid into from there. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @Before fun setUp() { Ui.setUp(); Ui.signIn() }

    @Test fun loanFromLoansTab() {
        val loan = Ui.follow(openTab("Loans").also { Ui.tap(it, "Personal loan") })
        Ui.see(loan, "Loan terms")
        listOf("₹50,000", "₹4,728", "24.0% a year, reducing balance", "3 of 12 EMIs paid", "EMI 4, due")
            .forEach { assertTrue(it, Ui.shows(loan, it)) }
        // The schedule hides the three paid EMIs until asked, and hides them again.
        assertEquals(0, Ui.texts(loan).count { it == "Paid" })
        assertEquals(1, Ui.texts(loan).count { it == "Next" })
        Ui.tap(loan, "Show all 12")
        assertEquals(3, Ui.texts(loan).count { it == "Paid" })
        Ui.tap(loan, "Hide paid")
        assertEquals(0, Ui.texts(loan).count { it == "Paid" })
        assertTrue(Ui.shows(loan, "Show all 12"))
        // Payments received: the three seed payments, newest first.
        val received = Ui.texts(loan).dropWhile { it != "Payments received" }
        // Payment lines read "<date>, <method>"; the regex picks those and the method is compared,
        // newest first.
        assertEquals(listOf("UPI", "cash", "cash"), received.filter { it.matches(Regex("\\d+ \\w+ \\d{4}, .*")) }.map { it.substringAfter(", ") })
        assertEquals(3, received.count { it == "₹4,728" })

        pays(loan, "Pay EMI", "L1001", "Personal loan · ₹4,728", "4728")
    }

    @Test fun depositFromSavingsTab() {
        val deposit = Ui.follow(openTab("Savings").also { Ui.tap(it, "Recurring Deposit") })
        Ui.see(deposit, "At maturity")
        // D2001: six ₹500 instalments and ₹18.75 interest; 24 months from its opening day.
        val opened = LocalDate.now().minusMonths(6).plusDays(3)
        val matures = opened.plusMonths(24).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
        listOf("₹3,018.75", "Interest earned ₹18.75", "₹500 every month", "On $matures you'll get", "₹12,000",
            "7.5% a year, compounded quarterly").forEach { assertTrue(it, Ui.shows(deposit, it)) }
        val t = Ui.texts(deposit)
        val interest = money(after(deposit, "Interest"))
        // ₹12,000 is 24 monthly ₹500 instalments; the tolerance is half a paisa.
        assertEquals(12_000 + interest, money(after(deposit, "On $matures you'll get")), 0.005)
        assertTrue(interest > 0)
        // The statement: newest first, each with its running balance.
        val statement = t.dropWhile { it != "Statement" }
        assertEquals(6, statement.count { it == "Deposit" })
        assertEquals(1, statement.count { it == "Interest added" })
        assertEquals("Balance ₹3,018.75", statement.first { it.startsWith("Balance") })
        assertEquals("Balance ₹500", statement.last { it.startsWith("Balance") })

        val pay = pays(deposit, "Add money", "D2001", "Recurring Deposit · ₹500", "500")
        // A fixed deposit takes no further money, so it is not offered.
        assertFalse(Ui.shows(pay, "Fixed Deposit"))
    }

    /** [button] on [account] opens PayActivity on that account, by UPI, with the amount due filled in. */
    private fun pays(account: Activity, button: String, id: String, choice: String, due: String): Activity {
        Ui.tap(account, button)
        // The button passes the account id to PayActivity as the "id" extra.
        assertEquals(id, shadowOf(account).peekNextStartedActivity().getStringExtra("id"))
        val pay = Ui.follow(account)
        Ui.see(pay, "Paying into")
        assertEquals(listOf(choice, "UPI"), checked(pay))
        assertEquals(due, after(pay, "Amount you paid (₹)"))
        return pay
    }

    /** Opens MainActivity and taps the bottom bar's cell labelled [label]. */
    private fun openTab(label: String): Activity {
        val main = Ui.launch(MainActivity::class.java)
        Ui.see(main, "What would you like to do?")
        Ui.tapDescribed(main, label)
        // Waits for either the loans or the savings tab to finish loading.
        Ui.idleUntil { Ui.shows(main, "left to repay") || Ui.shows(main, "Total saved") }
        return main
    }
}

