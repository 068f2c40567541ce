/*
 * Tests the KYC documents screen: saving Aadhaar and PAN numbers, refusing malformed ones before
 * any request, taking photos through the camera intent into a content Uri, keeping a photo taken
 * while the screen is recreated, and locking everything once it is sent for checking. Checks read
 * a newly launched screen through reread or fromProfile, so what they see came from the backend
 * and not from text left in the fields. Backend stubs change server state during a test:
 * verifyAadhaar marks the number as checked, and revokeAll makes every later request fail until
 * the user signs in again.
 */
package com.zalroren.finance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.finance.ui.DocumentsActivity
import com.zalroren.finance.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { Ui.setUp(); Ui.signIn() }

    /**
     * Matches on the start of the hint, so a field whose hint gains " · locked" is still found.
     * single() fails if more than one field or none matches.
     */
    private fun field(a: Activity, hint: String) = Ui.views(a.window.decorView).filterIsInstance<TextInputLayout>().single { it.hint.toString().startsWith(hint) }
    private fun count(a: Activity, s: String) = Ui.texts(a).count { it.startsWith(s) }
    /**
     * A new screen each time, waited on until its tiles show, so values are read back from the
     * backend.
     */
    private fun reread() = Ui.launch(DocumentsActivity::class.java).also { Ui.see(it, "Aadhaar front") }

    /** Opens the screen from the profile tab's "KYC documents" row. */
    private fun fromProfile(): Activity {
        val main = Ui.launch(MainActivity::class.java)
        Ui.tapDescribed(main, "Profile")
        Ui.tap(main, "KYC documents")
        return Ui.follow(main).also { Ui.see(it, "Aadhaar front") }
    }

    /**
     * Taps the tile [label], and the camera writes a photo through the content Uri it was given;
     * [whileAway] runs while the camera is open and gives the screen the photo comes back to.
     */
    private fun takePhoto(docs: Activity, label: String, whileAway: () -> Activity = { docs }) {
        Ui.tap(docs, label)
        val asked = shadowOf(docs).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
        // The content Uri the camera must write into.
        @Suppress("DEPRECATION") val out = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes a 64×40 grey JPEG through the content resolver before any result is delivered, as
        // the camera would.
        app.contentResolver.openOutputStream(out)!!.use {
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // whileAway may recreate the activity, and the result goes to whichever instance it
        // returns.
        val back = whileAway()
        shadowOf(back).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
        Ui.see(back, "Photo saved")
    }

    @Test fun numbersSavedFromTheHomeNudge() {
        val docs = Ui.fromHome("Complete your KYC")
        Ui.see(docs, "JMF will check your documents")
        Ui.type(docs, "Aadhaar number", "123412341234")
        // Typed in lower case, while the reread expects it in upper case.
        Ui.type(docs, "PAN number", "abcde1234f")
        Ui.tap(docs, "Save numbers")
        Ui.see(docs, "Saved")
        val again = reread()
        assertEquals("123412341234", field(again, "Aadhaar number").editText!!.text.toString())
        assertEquals("ABCDE1234F", field(again, "PAN number").editText!!.text.toString())

        // Once JMF has checked the Aadhaar, its masked number stays out of the way of a new PAN.
        Backend.verifyAadhaar(Ui.PHONE)
        val checked = reread()
        // The checked Aadhaar field's hint gains " · locked".
        Ui.see(checked, "Aadhaar number · locked")
        Ui.type(checked, "PAN number", "FGHIJ5678K")
        Ui.tap(checked, "Save numbers")
        Ui.see(checked, "Saved")
        assertEquals("FGHIJ5678K", field(reread(), "PAN number").editText!!.text.toString())
    }

    @Test fun wrongNumbersAreSaidAndNotSent() {
        val docs = reread()
        // With the tokens revoked, anything sent would sign the customer out instead of saying why.
        Backend.revokeAll()
        // Too short an Aadhaar, a PAN of the wrong shape, and both left blank must each give their
        // own message, with no request made.
        listOf(
            Triple("12341234", "ABCDE1234F", "Aadhaar has 12 digits"),
            Triple("123412341234", "ABCD1234", "That PAN doesn't look right, e.g. ABCDE1234F"),
            Triple("", "", "Enter your Aadhaar or PAN number"),
        ).forEach { (aadhaar, pan, said) ->
            Ui.type(docs, "Aadhaar number", aadhaar)
            Ui.type(docs, "PAN number", pan)
            Ui.tap(docs, "Save numbers")
            Ui.see(docs, said)
        }
        assertFalse(docs.isFinishing)
        // Signing in again renews the tokens so the screen can be read back, and it shows nothing
        // was saved.
        Ui.signIn()
        val again = reread()
        assertEquals("", field(again, "Aadhaar number").editText!!.text.toString())
        assertEquals("", field(again, "PAN number").editText!!.text.toString())
    }

    @Test fun photoTakenWhileTheScreenIsRecreatedIsKept() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(DocumentsActivity::class.java).setup()
        // The activity is recreated while the camera is open, and the result is delivered to the
        // new instance.
        takePhoto(screen.get(), "Aadhaar front") { screen.recreate().get() }
        // The fixture already has one document on file, so two means the new photo was uploaded.
        Ui.idleUntil { count(screen.get(), "On file") == 2 }
    }

    @Test fun photosTakenThenSentToJmf() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val docs = fromProfile()
        assertEquals(1, count(docs, "On file"))
        // The send button stays hidden until a new photo is on file.
        assertFalse(Ui.shows(docs, "Send to JMF for checking"))
        takePhoto(docs, "Aadhaar front")
        Ui.idleUntil { count(docs, "On file") == 2 }
        takePhoto(docs, "Aadhaar back")
        Ui.idleUntil { count(docs, "On file") == 3 }
        // A new screen also shows three, so the uploads were stored.
        assertEquals(3, count(reread(), "On file"))

        Ui.tap(docs, "Send to JMF for checking")
        Ui.see(docs, "Sent to JMF.")
        // The document already on file and both new photos are now sent.
        Ui.idleUntil { count(docs, "Sent · only JMF can change") == 3 }
        assertTrue(Ui.shows(docs, "Aadhaar number · locked") && Ui.shows(docs, "PAN number · locked"))
        assertFalse(Ui.shows(docs, "Save numbers") || Ui.shows(docs, "Send to JMF for checking"))
        // A sent photo only says why it can't change.
        Ui.tap(docs, "Aadhaar front")
        assertTrue(Ui.texts(ShadowDialog.getLatestDialog().window!!.decorView).any { "Only JMF can change it now" in it })
        // Drains every activity started since, and none of them may be a camera capture.
        assertTrue(generateSequence { shadowOf(docs).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
    }
}
