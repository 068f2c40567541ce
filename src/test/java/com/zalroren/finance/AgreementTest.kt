/*
 * Tests the loan agreement screen under Robolectric, from the home card that asks for a signature
 * through the customer's and then the guarantor's signature to a printed PDF. Each test starts
 * from a fresh signed-in session, so the agreement begins unsigned. The sign helper plays both
 * ends of an activity-for-result: it launches the pad from the intent the agreement asked to
 * start, drives it, and hands the pad's result code and intent back to the agreement. Each step is
 * checked three ways: through the status text, through the HTML in the screen's WebView, and by
 * opening the screen again.
 */
package com.zalroren.finance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.print.PrintManager
import android.view.MotionEvent
import android.webkit.WebView
import com.zalroren.finance.ui.AgreementActivity
import com.zalroren.finance.ui.SignActivity
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Printing
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AgreementTest {
    @Before fun setUp() { Ui.setUp(); Ui.signIn() }

    /**
     * Reads the HTML last given to the screen's one WebView through loadDataWithBaseURL. single()
     * fails the test if there is not exactly one WebView, and orEmpty gives an empty string before
     * anything is loaded.
     */
    private fun html(a: Activity) = shadowOf(Ui.views(a.window.decorView).filterIsInstance<WebView>().single()).lastLoadDataWithBaseURL?.data.orEmpty()

    /** The agreement of L1001, reached from the home card that asks for its signature. */
    private fun agreement() = Ui.fromHome("Sign your loan agreement").also { Ui.see(it, "JMF/PL/1001 ·") }

    /** Taps the sign button, runs the pad it starts (drawing a stroke if [draw]) with [finish], and hands its result back. */
    private fun sign(agreement: Activity, button: String, draw: Boolean = true, finish: (Activity) -> Unit = { Ui.tap(it, "Done") }) {
        Ui.tap(agreement, button)
        // Kept so that receiveResult can later answer this exact request.
        val asked = shadowOf(agreement).nextStartedActivityForResult
        val pad = Ui.launch(SignActivity::class.java, asked.intent)
        if (draw) {
            // The drawing view is found by its simple class name, so renaming that class breaks
            // this lookup.
            val view = Ui.views(pad.window.decorView).single { it.javaClass.simpleName == "Pad" }
            // The view's position in the window, so the touches below land inside it.
            val at = IntArray(2).also(view::getLocationInWindow)
            val t = SystemClock.uptimeMillis()
            // Sent to the window, where a finger's touches arrive, going up and down as a signature does.
            listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 190f, MotionEvent.ACTION_MOVE to 70f,
                MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f).forEachIndexed { i, (action, y) ->
                pad.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 16L * i, action, at[0] + 20f + 40 * i, at[1] + y, 0))
            }
        }
        finish(pad)
        // Without this the agreement never sees the pad's answer. A cancelled pad hands back
        // RESULT_CANCELED and a null intent.
        shadowOf(agreement).receiveResult(asked.intent, shadowOf(pad).resultCode, shadowOf(pad).resultIntent)
    }

    @Test fun customerThenGuarantorSign() {
        val ag = agreement()
        assertTrue(Ui.shows(ag, "JMF/PL/1001 · Not signed yet"))
        assertTrue(html(ag).contains("Loan agreement") && html(ag).contains("Ravi Rao"))

        sign(ag, "Sign agreement")
        Ui.see(ag, "JMF/PL/1001 · Guarantor to sign")
        assertTrue(Ui.shows(ag, "Agreement signed"))
        // The pad's PNG is cached under this name, and the agreement HTML must inline these exact
        // bytes as a base64 data URI.
        val png = File(ag.cacheDir, "agreement-sign.png").readBytes()
        assertTrue(html(ag).contains("data:image/png;base64," + Base64.getEncoder().encodeToString(png)))

        sign(ag, "Guarantor signs")
        Ui.see(ag, "JMF/PL/1001 · Signed")
        assertFalse(Ui.shows(ag, "Guarantor signs"))
        // One data URI for each signature.
        assertEquals(2, Regex("data:image/png;base64,").findAll(html(ag)).count())

        // The screen that was signed on prints, though the pads it started have finished.
        Ui.tap(ag, "Print / Save PDF")
        // single() also proves that the tap queued exactly one print job.
        val job = (ag.getSystemService(Context.PRINT_SERVICE) as PrintManager).printJobs.single()
        assertEquals("Agreement JMF-PL-1001", job.info.label)
        assertTrue(job.isCompleted)
        // The finished job is written to the Printing stub's spool folder, with the file named
        // after the job label.
        val pdf = File(Printing.spool, "Agreement JMF-PL-1001.pdf")
        assertTrue(pdf.readBytes().decodeToString(0, 5) == "%PDF-")
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        assertTrue(text, "No. JMF/PL/1001" in text && "Asha Rao" in text)

        // The next read shows it signed.
        Ui.see(Ui.launch(AgreementActivity::class.java, Intent(ag.intent)), "JMF/PL/1001 · Signed")
    }

    @Test fun anEmptyPadOrBackSignsNothing() {
        val ag = agreement()
        sign(ag, "Sign agreement", draw = false) { pad ->
            Ui.tap(pad, "Done")
            Ui.see(pad, "Sign inside the box first")
            assertFalse(pad.isFinishing)
            // Going back from the pad must cancel it, so nothing is returned to sign with.
            @Suppress("DEPRECATION") pad.onBackPressed()
            assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).resultCode)
            assertNull(shadowOf(pad).resultIntent)
        }
        assertTrue(Ui.shows(ag, "JMF/PL/1001 · Not signed yet") && Ui.shows(ag, "Sign agreement"))
        assertFalse(html(ag).contains("data:image/png"))
        Ui.see(Ui.launch(AgreementActivity::class.java, Intent(ag.intent)), "JMF/PL/1001 · Not signed yet")
    }
}
