/*
 * Tests the passbook screen opened from the Profile tab and from one loan, and its two PDF
 * downloads. The download helper checks the saved-file message and the chooser that wraps a view
 * intent for a PDF, then reads the file back through its content Uri. A failed download must leave
 * the Downloads stub folder empty and start nothing.
 */
package com.zalroren.finance

import android.app.Activity
import android.content.Intent
import com.zalroren.finance.ui.LoanActivity
import com.zalroren.finance.ui.MainActivity
import com.zalroren.finance.ui.PassbookActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.Downloads

@RunWith(RobolectricTestRunner::class)
class PassbookTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { Ui.setUp(); Ui.signIn() }


    /** Taps [button] and returns the PDF the chooser offers to open, as saved in Downloads. */
    private fun download(book: Activity, button: String): ByteArray {
        Ui.tap(book, button)
        // The file name begins with the button label and the customer's name joined by hyphens,
        // and the rest of it varies.
        Ui.see(book, "Saved to Downloads: BVC-$button-Asha-Rao-")
        val chooser = shadowOf(book).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real view intent as its extra.
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        return app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
    }

    @Test fun everyAccountFromProfileAndItsDownloads() {
        val main = Ui.launch(MainActivity::class.java)
        Ui.tapDescribed(main, "Profile")
        Ui.tap(main, "My passbook")
        val book = Ui.follow(main)
        Ui.see(book, "Fixed Deposit")
        listOf("My passbook", "Customer ID JMF00101", "Asha Rao", "CIF JMF00101 · 9876543210",
            "Recurring Deposit", "Personal loan", "Vivo Y28 5G", "Interest credited", "Payment received")
            .forEach { assertTrue(it, Ui.shows(book, it)) }

        // Both files must begin with the "%PDF-" header.
        listOf("Passbook", "Statement").forEach { assertEquals("%PDF-", download(book, it).decodeToString(0, 5)) }
    }

    @Test fun oneAccountFromItsLoan() {
        // Opened for one loan through the "id" extra.
        val loan = Ui.launch(LoanActivity::class.java, Intent(app, LoanActivity::class.java).putExtra("id", "L1001"))
        Ui.tap(loan, "Passbook")
        val book = Ui.follow(loan)
        Ui.see(book, "Personal loan")
        assertTrue(Ui.shows(book, "Payment received") && Ui.shows(book, "3 of 12 EMIs"))
        // The other accounts are left out when only one loan is shown.
        listOf("Recurring Deposit", "Fixed Deposit", "Vivo Y28 5G").forEach { assertFalse(it, Ui.shows(book, it)) }
        Ui.tap(book, "Show all my accounts")
        Ui.see(Ui.follow(book), "Vivo Y28 5G")
    }

    @Test fun aFailedDownloadSavesNothing() {
        val book = Ui.launch(PassbookActivity::class.java)
        Ui.see(book, "Fixed Deposit")
        // With the tokens revoked, the statement request fails.
        Backend.revokeAll()
        Ui.tap(book, "Statement")
        Ui.see(book, "Could not get the statement. Check your internet and try again.")
        assertNull(shadowOf(book).nextStartedActivity)
        // list() gives null when the folder does not exist, so isNullOrEmpty covers both a missing
        // folder and an empty one.
        assertTrue(Downloads.folder.list().isNullOrEmpty())
    }
}
