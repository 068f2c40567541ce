/*
 * Shows a KYC documents screen: two ID number fields and a two-column grid of photo tiles, all
 * built from the server's document JSON. load fetches that JSON and any missing thumbnails. render
 * rebuilds the whole view from data, thumbs and uploading whenever any of them changes. Tapping a
 * tile stores its slot in pending, passes the camera permission check and launches the camera; the
 * result reads the cached file and hands it to upload, which shows the new picture, sends a scaled
 * JPEG and refreshes data. pending is kept in the saved-state bundle because the camera runs
 * outside this activity.
 */
package com.zalroren.finance.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.finance.R

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.launch

import org.json.JSONObject

/** KYC document capture: ID numbers and camera photos of the customer's documents,
 *  sent to JMF for checking. */
class DocumentsActivity : Screen() {

    /**
     * The last document response from the server; null until load succeeds, and render draws
     * nothing while it is null.
     */
    private var data: JSONObject? = null
    /**
     * Key of the slot the camera was opened for; the camera callback and openCamera both read it,
     * and it is not cleared after a capture.
     */
    private var pending: String? = null

    /**
     * Each triple is the slot key, tile label and hint. The key also forms the upload path and the
     * cache file name, and list order sets tile order in the grid.
     */
    private val slots = listOf(
        Triple("photo", "Your photo", "A clear photo of your face"),
        Triple("aadhaar_front", "Aadhaar front", "Side with your photo"),
        Triple("aadhaar_back", "Aadhaar back", "Side with your address"),
        Triple("pan", "PAN card", "If you have one"),
        Triple("bank", "Bank passbook", "First page, optional"),
    )
    /**
     * Bitmap per slot, either fetched from the server or taken locally; a slot already here is
     * never fetched again by load.
     */
    private val thumbs = mutableMapOf<String, Bitmap>()
    /**
     * Slots with an upload in flight; their tiles show a spinner and ignore taps.
     */
    private val uploading = mutableSetOf<String>()

    /**
     * Created anew by every render, so the isInitialized checks there tell the first render from
     * later ones.
     */
    private lateinit var aadhaar: TextInputEditText
    private lateinit var pan: TextInputEditText

    private val takePicture = registerForActivityResult(
        object : ActivityResultContracts.TakePicture() {
            // Ask for the front camera for the live photo.
            override fun createIntent(context: Context, input: Uri): Intent =
                super.createIntent(context, input).also { i ->
                    if (pending == "photo") {
                        // These three extras are added only when the pending slot is "photo", so
                        // document slots get the plain TakePicture intent.
                        i.putExtra("android.intent.extras.CAMERA_FACING", 1)
                        i.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                        i.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                    }
                }
        },
    ) { ok ->
        val slot = pending ?: return@registerForActivityResult
        // On success the camera has written to the same cache file that openCamera passed as the
        // output URI. On cancel (ok false) nothing is uploaded and the tile keeps its old picture.
        if (ok) upload(slot, photoFile(slot).readBytes())
    }

    /**
     * After a grant the camera opens straight away, without a second tap, because pending was
     * already set by the tile.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) { openCamera() } else {
            // Offers the app's system settings page, since a denied request may not be asked again
            // by the system.
            MaterialAlertDialogBuilder(this)
                .setTitle("Camera not allowed")
                .setMessage("KYC photos must be taken live with the camera. Allow the camera in Settings, then try again.")
                .setPositiveButton("Open settings") { _, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                }
                .setNegativeButton("Cancel", null).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before super.onCreate so the slot is known if the activity was recreated while
        // the camera app was in front; without it the takePicture callback returns early and the
        // photo is lost.
        pending = savedInstanceState?.getString("pending")
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so this key is added to the bundle the framework has already filled.
        outState.putString("pending", pending)
    }

    /**
     * Draws the screen first, then starts one coroutine per document that has both a slot and a
     * url but no local bitmap. Each coroutine renders again when its image decodes. For example, a
     * list with "photo" (with url) and "pan" (no url) starts one fetch.
     */
    override fun load() = safely {
        data = api.getData("/api/me/documents")
        render()
        // Fetch a thumbnail for each photo already on file.
        data?.optJSONArray("documents")?.let { arr ->
            for (i in 0 until arr.length()) {
                val doc = arr.getJSONObject(i)
                val slot = str(doc, "slot") ?: continue
                val url = str(doc, "url") ?: continue
                // Skipping slots that already have a bitmap keeps a just-taken photo from being
                // replaced by the server's copy on a reload.
                if (slot in thumbs) continue
                lifecycleScope.launch {
                    // If the fetch returns null or the bytes don't decode, the tile keeps its
                    // icon, and there is no retry until the next load.
                    api.bytes(url)?.let { bytes ->
                        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            ?.let {
                                thumbs[slot] = it
                                render()
                            }
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the documents array that returns the first entry whose slot matches; null
     * when there is no data, no array or no match.
     */
    private fun doc(slot: String): JSONObject? {
        val arr = data?.optJSONArray("documents") ?: return null
        return (0 until arr.length()).map { arr.getJSONObject(it) }.find { str(it, "slot") == slot }
    }

    /**
     * A document entry without a url does not count as on file, even if it exists or is locked.
     */
    private fun onFile(slot: String) = doc(slot)?.let { str(it, "url") } != null

    /** A document is locked once submitted; only JMF can change it now. */
    private fun locked(slot: String) = doc(slot)?.optBoolean("locked") == true

    /**
     * Uses the server's own wording when the response has it, or the fixed fallback otherwise.
     */
    private fun lockedMessage(): String =
        data?.let { str(it, "lockedMessage") } ?: "Already submitted. Only JMF can change it."

    private fun render() {
        val d = data ?: return
        // Any status other than "verified" or "rejected", including a missing one, is drawn in the
        // pending style.
        val status = str(d, "kycStatus") ?: "pending"
        setTitle("KYC documents")
        val root = vbox(18)

        root.background = rounded(root.context, col(when (status) {
            "verified" -> R.color.ok_wash
            "rejected" -> R.color.late_wash
            else -> R.color.gold_wash
        }), 20)
        root.addView(
            text(root.context, when (status) {
                "verified" -> "Your KYC is verified"
                "rejected" -> "JMF needs new documents"
                else -> "JMF will check your documents"
            }, T.SECTION, color = col(when (status) {
                "verified" -> R.color.ok
                "rejected" -> R.color.late
                else -> R.color.ink
            }))
        )
        root.addView(
            text(root.context, when (status) {
                "verified" -> "You can apply for loans and deposits. To change a document, contact JMF."
                "rejected" -> (str(d, "kycNote") ?: "Please take clear photos again.") +
                    " Retake the photos and fix the numbers, then tap Send to JMF."
                else -> "Take your photo, Aadhaar and PAN with the camera. JMF checks them before approving a loan. Once sent, only JMF can change them."
            }, T.BODY).margins(top = 4))

        // ID numbers
        val g = sheet(14)
        // The fields are rebuilt on every render, for example when a thumbnail arrives, so the
        // text typed so far is captured first.
        val keepA = if (::aadhaar.isInitialized) aadhaar.text?.toString() else null
        val keepP = if (::pan.isInitialized) pan.text?.toString() else null
        val aLocked = d.optBoolean("aadhaarLocked")
        val pLocked = d.optBoolean("panLocked")
        // A locked field always shows the server's value. An unlocked one keeps what the user
        // typed, even an empty string, and uses the server's value only on the first render, when
        // keepA is null.
        aadhaar = field(g, "Aadhaar number", android.text.InputType.TYPE_CLASS_NUMBER, 12,
            if (aLocked || keepA == null) str(d, "aadhaarNumber") else keepA, locked = aLocked)
        // The keyboard offers capitals for a PAN; saveNumbers still uppercases in case a lower-case
        // letter gets through.
        pan = field(g, "PAN number",
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 10,
            if (pLocked || keepP == null) str(d, "panNumber") else keepP, locked = pLocked)
        // If both are now locked the numbers are final - show why with no irrelevant Save button.
        if (aLocked && pLocked) {
            // The Save button is hidden only when both numbers are locked; with either one open it
            // stays.
            g.addView(text(g.context, lockedMessage(), T.SMALL, color = col(R.color.muted)))
        } else {
            g.addView(button(g.context, "Save numbers", B.OUTLINE, onClick = { saveNumbers() }))
        }

        // Photo grid
        val grid = GridLayout(this).apply { columnCount = 2 }
        slots.forEach { (slot, label, hint) ->
            grid.addView(tile(slot, label, hint), GridLayout.LayoutParams().apply {
                // A zero width with column weight 1f makes the two columns share the width
                // equally.
                width = 0
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            })
        }

        // The footer button exists only while the server allows a submit; otherwise any earlier
        // footer is removed.
        if (d.optBoolean("canResubmit")) {
            pinFooter(button(this, "Send to JMF for checking", B.PRIMARY, R.drawable.ic_check,
                onClick = {
                    safely {
                        val r = api.post("/api/me/documents/submit")
                        say(r.optString("message", "Sent"))
                        // Reloading fetches the new status and lock flags, so the tiles can turn
                        // locked after a submit.
                        load()
                    }
                }))
        } else clearFooter()

        show(root, sectionTitle("ID numbers"), g, sectionTitle("Photos"),
            text(this,
                "Tap a box to open the camera. Hold the card flat in good light with all four corners showing. Your photo is taken with the front camera.",
                T.MUTED).margins(bottom = 8),
            grid)
    }

    /**
     * Reads the slot's state once while building; taps use those captured values, which stay right
     * because every state change calls render and rebuilds the tiles.
     */
    private fun tile(slot: String, label: String, hint: String): View {
        val box = vbox(12)
        val present = onFile(slot)
        val isLocked = locked(slot)
        val busy = slot in uploading
        // The border turns to the ok colour once the server has a url for this slot.
        box.background = rounded(box.context, col(R.color.surface), 18,
            stroke = col(if (present) R.color.ok else R.color.line))

        val image = android.widget.FrameLayout(box.context).apply {
            background = rounded(context, col(R.color.gold_wash), 12)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(110))
        }
        // A local or fetched bitmap fills the box; otherwise a centred 40dp icon is shown, a
        // person for the face slot and a plus for the others.
        val thumb = thumbs[slot]
        if (thumb != null) {
            image.addView(android.widget.ImageView(image.context).apply {
                setImageBitmap(thumb)
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                background = rounded(context, col(R.color.gold_wash), 12)
                clipToOutline = true
            }, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        } else {
            image.addView(android.widget.ImageView(image.context).apply {
                setImageResource(if (slot == "photo") R.drawable.ic_person else R.drawable.ic_add)
                setColorFilter(col(R.color.gold))
            }, android.widget.FrameLayout.LayoutParams(dp(40), dp(40), android.view.Gravity.CENTER))
        }
        // The spinner is drawn over the picture, so the new thumbnail stays visible while
        // uploading.
        if (busy) image.addView(android.widget.ProgressBar(image.context),
            android.widget.FrameLayout.LayoutParams(dp(36), dp(36), android.view.Gravity.CENTER))
        // The lock badge sits in the top end corner over whatever the box shows.
        if (isLocked) image.addView(android.widget.ImageView(image.context).apply {
            setImageResource(R.drawable.ic_lock); setColorFilter(Color.WHITE)
            background = rounded(context, 0xAA172A4A.toInt(), 100); setPadding(dp(6), dp(6), dp(6), dp(6))
        }, android.widget.FrameLayout.LayoutParams(dp(30), dp(30),
            android.view.Gravity.TOP or android.view.Gravity.END).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) })

        box.addView(image)
        box.addView(text(box.context, label, T.STRONG).margins(top = 10))
        // Busy wins over locked, and locked wins over present; a locked slot being uploaded reads
        // "Uploading…".
        box.addView(text(box.context, when {
            busy -> "Uploading…"
            isLocked -> "Sent · only JMF can change"
            present -> "On file. Tap to take again"
            else -> hint
        }, T.SMALL, color = if (present) col(R.color.ok) else null))
        box.isClickable = true
        // pending must be set before takePhoto, because both the permission callback and
        // openCamera read it instead of taking a parameter.
        box.setOnClickListener {
            if (!busy) {
                if (isLocked) MaterialAlertDialogBuilder(this)
                    .setTitle(label).setMessage(lockedMessage()).setPositiveButton("OK", null).show()
                else { pending = slot; takePhoto() }
            }
        }
        return box
    }

    // ---- Camera capture ----
    private fun photoFile(slot: String): File =
        File(File(cacheDir, "kyc").apply { mkdirs() }, "$slot.jpg")

    /**
     * If permission is missing, the request's callback calls openCamera on a grant, so either way
     * the camera opens with the same pending slot.
     */
    private fun takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) openCamera() else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun openCamera() {
        // With no pending slot nothing is launched.
        val slot = pending ?: return
        // getUriForFile throws if the authority or the cache path is not set up for the file
        // provider, and launch throws when no app can take the picture; both fall to the message
        // below.
        try {
            takePicture.launch(
                FileProvider.getUriForFile(this, "$packageName.files", photoFile(slot))
            )
        } catch (t: Exception) {
            say("Couldn't open the camera. Please try again, or ask JMF for help.")
        }
    }

    private fun upload(slot: String, original: ByteArray) {
        // Scale the photo down before sending.
        val bmp = decodeScaled(original, maxSide = 1600)
        // A photo that can't be decoded is dropped before anything changes, so the tile and thumbs
        // stay as they were.
        if (bmp == null) { say("That photo couldn't be read. Try again."); return }
        // The thumbnail is shown at once; if the upload fails the one from before comes back, so a
        // tile never keeps a picture the server doesn't have.
        val before = thumbs.put(slot, bmp)
        val bytes = ByteArrayOutputStream().also {
            // The scaled bitmap is recompressed as JPEG at quality 85, and these bytes are what
            // the server receives.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }.toByteArray()

        // The slot is marked busy before the coroutine starts, so the re-render shows the spinner
        // and blocks another tap.
        uploading += slot; render()
        lifecycleScope.launch {
            try {
                val resp = api.upload("/api/me/documents/$slot", "image",
                    bytes, "image/jpeg", "$slot.jpg")
                say(resp.optString("message", "Uploaded"))
                // Refresh the document list.
                data = api.getData("/api/me/documents")
            } catch (t: Exception) {
                say("Upload failed: ${t.message}. Tap the box to try again.")
                // Restores the earlier bitmap or clears the slot, so the tile goes back to what
                // the server last held.
                if (before != null) thumbs[slot] = before else thumbs.remove(slot)
            } finally {
                // Runs on success and on failure alike, so the spinner never stays.
                uploading -= slot; render()
            }
        }
    }

    /** Adds an outlined text field to [parent] and returns its editor. */
    private fun field(parent: LinearLayout, hint: String, type: Int, max: Int, value: String?, locked: Boolean = false): TextInputEditText {
        // The outlined Material style is passed as the default style attribute, so the box is
        // outlined from creation.
        val layout = TextInputLayout(this, null,
            com.google.android.material.R.attr.textInputOutlinedStyle)
        val edit = TextInputEditText(layout.context).apply {
            inputType = type
            textSize = 16f
            // Caps input at max characters: 12 for Aadhaar and 10 for PAN.
            filters = arrayOf(android.text.InputFilter.LengthFilter(max))
            // Masked numbers from the server are not put into an editable field.
            if (value != null && "X" !in value && "•" !in value) setText(value)
            // A disabled field can't be saved from, so the masked value is shown here just for
            // display.
            if (locked) {
                isEnabled = false             // stays visible, but can't be changed
                // A locked field shows the server's value, even when masked.
                if (value != null && text.isNullOrEmpty()) setText(value)
            }
        }
        // The hint adds a locked suffix so a disabled field reads as intentional.
        layout.hint = if (locked) "$hint · locked" else hint
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE)
        layout.setBoxBackgroundColor(col(R.color.surface))
        layout.setBoxStrokeColorStateList(android.content.res.ColorStateList.valueOf(col(R.color.ink)))
        layout.setBoxCornerRadii(dp(12).toFloat(), dp(12).toFloat(), dp(12).toFloat(), dp(12).toFloat())
        layout.addView(edit)
        parent.addView(layout.margins(bottom = 10))
        return edit
    }

    private fun saveNumbers() {
        // A locked field holds the server's number, masked or not, so it is read as empty and not
        // sent again.
        val a = aadhaar.takeIf { it.isEnabled }?.text?.toString()?.trim().orEmpty()
        val p = pan.takeIf { it.isEnabled }?.text?.toString()?.trim()?.uppercase().orEmpty()
        // Empty passes, because the other number may be the one being saved; "12345678901" (11
        // digits) is rejected.
        if (a.isNotEmpty() && !a.matches(Regex("^\\d{12}$"))) { say("Aadhaar has 12 digits"); return }
        // Five letters, four digits and a letter; "abcde1234f" passes because it was uppercased
        // above.
        if (p.isNotEmpty() && !p.matches(Regex("^[A-Z]{5}\\d{4}[A-Z]$"))) {
            say("That PAN doesn't look right, e.g. ABCDE1234F"); return
        }
        // Reached when both fields are blank or both are disabled.
        if (a.isEmpty() && p.isEmpty()) { say("Enter your Aadhaar or PAN number"); return }
        safely {
            val body = JSONObject()
            // A blank number adds no key, so the body carries only what the user entered.
            if (a.isNotEmpty()) body.put("aadhaar", a)
            if (p.isNotEmpty()) body.put("pan", p)
            val r = api.patch("/api/me/documents/numbers", body)
            say(r.optString("message", "Saved"))
        }
    }
}
