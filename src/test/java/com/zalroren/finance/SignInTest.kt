/*
 * Drives sign-in by SMS code and token renewal through real screens under Robolectric. setUp gives
 * each test a fresh host and a backend reloaded from seed.json. The tests type and tap through
 * Ui's hint- and text-based helpers, and read codes and tokens straight from Backend in the same
 * process to check what the screens show and what Session keeps afterwards.
 */
package com.zalroren.finance

import android.app.Activity
import android.os.Looper
import com.zalroren.finance.api.Api
import com.zalroren.finance.data.Session
import com.zalroren.finance.ui.LoginActivity
import com.zalroren.finance.ui.MainActivity
import com.zalroren.finance.ui.rupees
import com.zalroren.finance.ui.shortDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import java.time.Duration

/** Sign-in by SMS code, and what the Api does when the session's tokens stop working. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = Ui.setUp()

    /** Waits until [a] starts a screen, and returns that screen's class name. */
    private fun started(a: Activity): String {
        // Peeks at the started intent rather than taking it, so Ui.follow can still take it
        // afterwards and open that screen.
        Ui.idleUntil("${a.javaClass.simpleName} to start a screen") { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).peekNextStartedActivity().component!!.className
    }

    private fun sendCode(phone: String): LoginActivity {
        val login = Ui.launch(LoginActivity::class.java)
        Ui.type(login, "Mobile number", phone)
        Ui.tap(login, "Send code")
        Ui.see(login, "Code from the SMS")
        return login
    }

    @Test fun knownNumberSignsInToTheirHome() {
        val login = sendCode(Ui.PHONE)
        // The code is read from the backend's record of the last unused code for the number, as
        // the SMS would carry it.
        Ui.type(login, "Code from the SMS", Backend.lastCode(Ui.PHONE)!!)
        Ui.tap(login, "Sign in")
        assertEquals(MainActivity::class.java.name, started(login))
        val home = Ui.follow(login)
        Ui.see(home, "Hello, Asha")
        // The expected amounts and due date are built from the backend's current portfolio answer
        // and formatted with the app's own rupees and shortDate, so the check follows seed.json
        // rather than fixed figures.
        val p = runBlocking { Api(app).getData("/api/me/portfolio") }
        val totals = p.getJSONObject("totals")
        val next = p.getJSONObject("nextPayment")
        for (s in listOf(totals.getDouble("depositBalance").rupees(), "2 deposits",
            totals.getDouble("totalOutstanding").rupees(), "2 loans", next.getDouble("amount").rupees(),
            "Personal loan, EMI 4, due ${shortDate(next.getString("dueDate"))}")) Ui.see(home, s)
        assertEquals(Ui.PHONE, Session(app).phone)
    }

    @Test fun newNumberCreatesAnEmptyAccount() {
        val phone = "9000000001"
        val login = sendCode(phone)
        Ui.see(login, "Your full name")
        Ui.type(login, "Code from the SMS", Backend.lastCode(phone)!!)
        Ui.tap(login, "Create account")
        Ui.see(login, "Enter your full name")
        Ui.type(login, "Your full name", "Ravi Kumar")
        Ui.tap(login, "Create account")
        // Waits for MainActivity to be started first, since Ui.follow fails at once when nothing
        // has been started yet.
        val home = Ui.follow(login.also { started(it) })
        Ui.see(home, "Hello, Ravi")
        Ui.see(home, "0 loans")
        assertEquals(2, Ui.texts(home).count { it == "₹0" })
        assertTrue(Ui.texts(home).none { "EMI in" in it || it == "Waiting for JMF" || "passbook" in it })
    }

    @Test fun badNumberAndWrongCodeAreSaidAndTheScreenStays() {
        val login = Ui.launch(LoginActivity::class.java)
        Ui.type(login, "Mobile number", "12345")
        Ui.tap(login, "Send code")
        Ui.see(login, "Enter your 10-digit mobile number")
        assertFalse(Ui.shows(login, "Code from the SMS"))
        assertNull(Backend.lastCode("12345"))

        Ui.type(login, "Mobile number", Ui.PHONE)
        Ui.tap(login, "Send code")
        Ui.see(login, "Code from the SMS")
        Ui.type(login, "Code from the SMS", "000000")
        Ui.tap(login, "Sign in")
        Ui.see(login, "That code is wrong or has expired")
        Ui.see(login, "Sign in")
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(login.isFinishing)
        assertFalse(Session(app).isSignedIn)

        // A resend that fails can be tried again at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val first = Backend.lastCode(Ui.PHONE)
        // While down is set the backend answers every call with 503, so this resend fails and the
        // next one must go through without any wait.
        Backend.down = true
        Ui.tap(login, "Resend code")
        Ui.see(login, "The service is down for a while")
        Backend.down = false
        Ui.tap(login, "Resend code")
        Ui.idleUntil("a new code") { Backend.lastCode(Ui.PHONE) != first }
    }

    @Test fun expiredAccessIsRenewedOnceAndTheScreenLoads() {
        Ui.signIn()
        // expireAccessTokens dates every access token to the epoch, so the first /api/me call
        // answers 401 and the app must spend this refresh token on /api/me/refresh, which removes
        // it and issues a new pair.
        val spent = Session(app).refreshToken
        Backend.expireAccessTokens()
        val home = Ui.launch(MainActivity::class.java)
        Ui.see(home, "Hello, Asha")
        Ui.see(home, "Waiting for JMF")
        val s = Session(app)
        assertTrue(s.isSignedIn)
        assertNotEquals(spent, s.refreshToken)
        assertNull(shadowOf(home).peekNextStartedActivity())
    }

    @Test fun refusedRenewalSignsOut() {
        Ui.signIn()
        // revokeAll clears both token maps, so the access token and the refresh attempt that
        // follows both answer 401.
        Backend.revokeAll()
        val home = Ui.launch(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, started(home))
        assertFalse(Session(app).isSignedIn)
        assertNull(Session(app).phone)
        Ui.see(Ui.follow(home), "Send code")
    }
}
