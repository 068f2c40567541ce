/*
 * Tests the loan and deposit request forms against the test backend: the EMI calculator's
 * estimate, a loan with guarantor details and four camera photos, a recurring deposit estimate,
 * and the checks that stop incomplete requests. Expected amounts are worked out here with the
 * standard formulas, using the rate the backend's settings return, so changing those settings does
 * not break the tests. A request that is sent finishes its form and leads to the requests list,
 * where the waiting count and the card texts are checked. The backend's applications endpoint is
 * then read to see what arrived.
 */
package com.zalroren.finance

import com.zalroren.finance.Ui.after
import com.zalroren.finance.Ui.fromHome
import com.zalroren.finance.Ui.money
import com.zalroren.finance.Ui.read
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.zalroren.finance.ui.ApplicationsActivity
import com.zalroren.finance.ui.MainActivity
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
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.pow

/** Jobs 9 and 13: asking JMF for a loan (with the EMI calculator) and for a deposit. */
@RunWith(RobolectricTestRunner::class)
class ApplyTest {
    @Before fun setUp() { Ui.setUp(); Ui.signIn() }

    @Test fun calculatorThenLoanRequestWithGuarantorAndPhotos() {
        val calc = fromHome("EMI calculator")
        Ui.see(calc, "See the monthly cost")
        Ui.type(calc, "Amount (₹)", "25000")
        // The rate is taken from the same settings endpoint the calculator uses.
        val rate = read("/api/settings/loans").getDouble("defaultRate")
        Ui.see(calc, "Estimate at ${rate.toInt()}% a year")
        // The monthly rate as a fraction: a rate of 12% a year gives r = 0.01.
        val r = rate / 12 / 100
        // The reducing-balance EMI, P·r·(1+r)^n / ((1+r)^n − 1), with n = 12. At 12% a year,
        // ₹25,000 gives about ₹2,221.22.
        val emi = 25_000 * r * (1 + r).pow(12) / ((1 + r).pow(12) - 1)
        // The shown amount may differ from the formula by up to half a paisa.
        assertEquals(emi, money(after(calc, "Your monthly EMI would be about")), 0.005)
        assertTrue(Ui.shows(calc, "for 12 months"))

        Ui.tap(calc, "Apply for this loan")
        Ui.type(calc, "What will you use it for?", "A third sewing machine")
        Ui.tap(calc, "Yes, add a guarantor")
        Ui.type(calc, "Guarantor's full name", "Ravi Rao")
        Ui.type(calc, "Their mobile number", "9845098450")
        Ui.tap(calc, "Brother")
        Ui.type(calc, "Their address", "14, 2nd Cross, Gandhi Nagar, Hubballi")
        Ui.type(calc, "Their Aadhaar number", "234567890123")
        // With the camera permission granted, each photo tile starts the image-capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        listOf("Guarantor's photo", "Aadhaar front", "Aadhaar back", "PAN card").forEachIndexed { i, tile ->
            Ui.tap(calc, tile)
            val shot = shadowOf(calc).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
            val out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // The camera is faked by writing a JPEG where the capture intent asked, then answering
            // RESULT_OK with an empty intent.
            File(calc.cacheDir, out.path!!).writeBytes(jpeg())  // the provider maps /kyc/ to cacheDir/kyc
            shadowOf(calc).receiveResult(shot, Activity.RESULT_OK, Intent())
            // Uploads finish asynchronously, so the test waits until i + 1 tiles say they were
            // added before taking the next photo.
            Ui.idleUntil("photo ${i + 1} to upload") { Ui.texts(calc).count { it == "Added. Tap to take again" } == i + 1 }
        }
        Ui.tap(calc, "Send loan request")
        // Sending is asynchronous, and the form finishes only after the request has gone.
        Ui.idleUntil { calc.isFinishing }
        val requests = Ui.follow(calc)
        assertTrue(requests is ApplicationsActivity)
        // The signed-in fixture already has one waiting request, so there are now two.
        Ui.see(requests, "2 waiting for JMF")
        val card = Ui.texts(requests).dropWhile { it != "Personal loan" }
        // Lines beginning with "Asked" carry a date, so they are dropped before the card's first
        // four texts are compared.
        assertEquals(listOf("Personal loan", "Waiting", "₹25,000", "asked over 12 months"), card.filter { !it.startsWith("Asked") }.take(4))
        // What JMF received: the guarantor with a picture for each slot.
        val g = read("/api/me/applications").getJSONArray("loans").getJSONObject(1).getJSONObject("guarantor")
        assertEquals("9845098450", g.getString("phone"))
        // Compared as a set: exactly these four document keys, one for each tile, in any order.
        assertEquals(setOf("photo", "aadhaar_front", "aadhaar_back", "pan"), g.getJSONObject("documents").keys().asSequence().toSet())
    }

    @Test fun recurringDepositRequestShowsItsEstimateAndWaits() {
        // Built with a controller so the same home can be paused and resumed later, which makes it
        // reload.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val open = fromHome("Open a deposit", home.get())
        Ui.type(open, "Amount each time (₹)", "500")
        Ui.type(open, "For how many months?", "12")
        val rate = read("/api/settings/deposits").getJSONObject("rates").getDouble("Recurring Deposit")
        Ui.see(open, "Estimate at $rate% a year, compounded quarterly")
        // Each monthly ₹500 grows, compounded quarterly, for the months it has left to maturity.
        val worth = (1..12).sumOf { left -> 500 * (1 + rate / 400).pow(left / 3.0) }
        // rate / 400 is the quarterly rate as a fraction. The first instalment compounds over 12 /
        // 3 = 4 quarters and the last over a third of a quarter.
        assertEquals(worth, money(after(open, "After 12 months you'd have about")), 0.005)
        // 12 payments of ₹500.
        assertTrue(Ui.shows(open, "You pay in ₹6,000"))

        Ui.tap(open, "Send deposit request")
        Ui.idleUntil { open.isFinishing }
        val requests = Ui.follow(open)
        Ui.see(requests, "2 waiting for JMF")
        assertEquals(listOf("Recurring Deposit", "Waiting", "₹500", "every month for 12 months"),
            Ui.texts(requests).filter { !it.startsWith("Asked") }.dropWhile { it != "Recurring Deposit" }.take(4))
        // Back home, it waits for JMF there too.
        home.pause().stop().restart().resume()
        Ui.see(home.get(), "Recurring Deposit, ₹500")
        // The waiting heading must come before the new request's row.
        assertTrue(Ui.texts(home.get()).indexOf("Waiting for JMF") < Ui.texts(home.get()).indexOf("Recurring Deposit, ₹500"))
    }

    @Test fun requestsMissingWhatTheyNeedAreNotSent() {
        val loan = fromHome("Apply for a loan")
        Ui.tap(loan, "Send loan request")
        Ui.see(loan, "Tell JMF what the loan is for")
        val deposit = fromHome("Open a deposit")
        Ui.tap(deposit, "Send deposit request")
        Ui.see(deposit, "Enter the amount")
        Ui.type(deposit, "Amount each time (₹)", "500")
        Ui.tap(deposit, "Send deposit request")
        Ui.see(deposit, "Enter for how many months")
        // Neither form finished or started another screen.
        listOf(loan, deposit).forEach { assertFalse(it.isFinishing); assertNull(shadowOf(it).nextStartedActivity) }
        val asked = read("/api/me/applications")
        // Nothing reached the backend: only the fixture's one loan and one deposit request are
        // there.
        assertEquals(1 to 1, asked.getJSONArray("loans").length() to asked.getJSONArray("deposits").length())
    }
}

/**
 * The bytes written for each camera photo: a black 32×24 RGB image encoded as JPEG.
 */
private fun jpeg(): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
