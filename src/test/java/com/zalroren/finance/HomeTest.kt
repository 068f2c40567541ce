/*
 * Tests the signed-in home screen, its new-account card and the Profile tab against the test
 * backend. Expected totals are read through the app's own Api and formatted with rupees, so they
 * follow the fixture data. Session.seenAccounts decides which accounts the new-account card
 * announces, and the tests set it to steer the card. Sign-out is checked on the device, where the
 * session and the curtain flag are cleared, and on the backend, where a raw refresh request must
 * now be refused.
 */
package com.zalroren.finance

import com.zalroren.finance.Ui.tapDescribed
import android.app.Activity
import com.zalroren.finance.api.Api
import com.zalroren.finance.data.Session
import com.zalroren.finance.ui.LoginActivity
import com.zalroren.finance.ui.MainActivity
import com.zalroren.finance.ui.PassbookActivity
import com.zalroren.finance.ui.rupees
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import java.net.HttpURLConnection
import java.net.URL

/** The signed-in home, its new-account card and the Profile tab with sign-out. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { Ui.setUp(); Ui.signIn() }

    /**
     * Waits until the greeting shows, which means the home has loaded.
     */
    private fun home(): Activity = Ui.launch(MainActivity::class.java).also { Ui.see(it, "Hello, Asha") }

    @Test fun homeShowsTheMoneyThingsToDoAndRefreshes() {
        val m = home()
        // Totals come from the endpoint the screen reads, so the expected text follows whatever
        // the fixture holds.
        val totals = runBlocking { Api(app).getData("/api/me/portfolio") }.getJSONObject("totals")
        for (s in listOf(totals.getDouble("depositBalance").rupees(), totals.getDouble("totalOutstanding").rupees(),
            "2 deposits", "2 loans", "Personal loan, EMI 4", "Complete your KYC", "Sign your loan agreement",
            "Personal loan · JMF/PL/1001", "4 accounts in your passbook", "Pay EMI", "EMI calculator",
            "1 waiting for JMF", "Waiting for JMF", "Recurring Deposit, ₹1,000")) Ui.see(m, s)
        // Exactly one item is labelled as waiting to be signed.
        assertEquals(1, Ui.texts(m).count { it == "To sign" })

        // Posted around the screen, so it must not appear until Refresh reloads the home.
        runBlocking {
            Api(app).post("/api/me/applications/deposit", JSONObject().put("account_type", "Fixed Deposit")
                .put("amount", 5000).put("payment_type", "OneTime").put("tenure_months", 6))
        }
        assertFalse(Ui.shows(m, "Fixed Deposit, ₹5,000"))
        tapDescribed(m, "Refresh")
        Ui.see(m, "Fixed Deposit, ₹5,000")
        // The fixture's waiting request plus this one.
        Ui.see(m, "2 waiting for JMF")
    }

    @Test fun newAccountCardOpensThePassbookAndGoes() {
        val m = home()
        Ui.tap(m, "4 accounts in your passbook")
        // No account id, so the passbook opens on every account.
        val all = shadowOf(m).nextStartedActivity
        assertEquals(PassbookActivity::class.java.name, all.component!!.className)
        assertNull(all.getStringExtra(PassbookActivity.EXTRA_ID))
        // Tapping the card marks all four fixture accounts as seen, and that is what removes the
        // card on refresh.
        assertEquals(setOf("L1001", "L1002", "D2001", "D2002"), Session(app).seenAccounts)
        tapDescribed(m, "Refresh")
        Ui.idleUntil("the card to go") { !Ui.shows(m, "in your passbook") }

        // With one account left unseen, the card names that account and opens the passbook on it
        // alone.
        Session(app).seenAccounts = setOf("L1001", "L1002", "D2001")
        val one = home()
        Ui.tap(one, "Your Fixed Deposit is open")
        assertEquals("D2002", shadowOf(one).peekNextStartedActivity().getStringExtra(PassbookActivity.EXTRA_ID))
        val book = Ui.follow(one)
        Ui.see(book, "Show all my accounts")
        assertFalse(Ui.shows(book, "Recurring Deposit"))
    }

    @Test fun profileShowsDetailsAndSignsOut() {
        val m = home()
        // The flag is set while signed in and must be cleared by sign-out.
        assertTrue(MainActivity.curtainShown)
        val refresh = Session(app).refreshToken!!
        tapDescribed(m, "Profile")
        for (s in listOf("Asha Rao", "KYC pending", "asha.rao@example.com", "Tailor, runs her own shop", "₹28,000",
            "14, 2nd Cross, Gandhi Nagar, Hubballi, Karnataka, 580020", "Neighbour (verified)", "Meena Shetty\n9845012345",
            "Employer", "Suresh Kamath\n9900112233", "+91 9876543210 (SMS code)")) Ui.see(m, s)

        Ui.tap(m, "Sign out")
        Ui.idleUntil("the sign-in screen") { shadowOf(m).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(m).peekNextStartedActivity().component!!.className)
        assertFalse(Session(app).isSignedIn)
        assertFalse(MainActivity.curtainShown)
        // The logout reached the backend: the refresh token no longer renews.
        val c = URL(System.getProperty("api.base") + "/api/me/refresh").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("refresh_token", refresh).toString().toByteArray()) }
        assertEquals(401, c.responseCode)
    }
}
