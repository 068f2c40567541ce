/*
 * Lets the user estimate a loan's monthly instalment and, unless the screen is opened only as a
 * calculator, fill in and send a loan request with optional guarantor details and camera photos of
 * the guarantor's documents. build() lays out the loan type, amount and tenure pickers, the live
 * estimate and a hidden application form, and load() fetches the default rate. Text watchers, chip
 * picks, the tenure dialog and load() all call recalc(), which redraws the estimate from amount(),
 * income(), months and rate. A guarantor photo goes from a tile tap through the permission check
 * and camera launch into upload(), and the uploaded URL lands in docs. State survives recreation
 * as one JSON string written in onSaveInstanceState and read back in onCreate ahead of
 * super.onCreate, and send() validates the form, posts it and opens the applications screen.
 */
package com.zalroren.finance.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.finance.R
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.pow

/**
 * Apply for a loan, with an EMI calculator that updates as the user types.
 * Self-contained: pick amount and tenure to see the monthly cost, then apply.
 */
class ApplyLoanActivity : Screen() {

    /**
     * Read lazily because the intent isn't attached while the activity's properties are
     * initialised. True makes the screen a plain EMI calculator until the user taps Apply.
     */
    private val calculatorOnly by lazy { intent.getBooleanExtra("calculator", false) }

    /**
     * Loan kind, sent as loan_type. It doesn't affect the estimate, so picking a type never calls
     * recalc().
     */
    private var type = "Personal"
    /**
     * Tenure in months, used by both the estimate and the request. It is restored from saved
     * state, and a missing key keeps the default of 12.
     */
    var months = 12
    /**
     * Annual percentage rate. It starts at DEFAULT_RATE and is replaced by load() when the
     * settings call returns a usable number.
     */
    private var rate = DEFAULT_RATE

    /**
     * True once the application form is shown. It decides the form's visibility and the footer
     * button's label and action, and it is saved so a recreated screen keeps the form open.
     */
    private var applying = false
    /**
     * Every text input made by field(), keyed by the key given there. typed(), amount(), income(),
     * send() and state saving all read through this map, so a key missing here reads as empty or
     * null.
     */
    private val fields = mutableMapOf<String, TextInputEditText>()
    /**
     * Toggles the guarantor block and gates guarantor() validation. relation holds the picked
     * relation chip and stays blank until one is picked.
     */
    private var hasGuarantor = false
    private var relation = ""

    /** Uploaded document URLs for the guarantor, keyed by slot. */
    private val docs = mutableMapOf<String, String>()

    /** Local previews. A bitmap only, never the file. */
    private val thumbs = mutableMapOf<String, Bitmap>()
    /**
     * Slots with an upload in flight. Their tiles show a spinner and ignore taps, and guarantor()
     * refuses to submit while any remain.
     */
    private val uploading = mutableSetOf<String>()
    /**
     * Rebuilt wholesale by renderPhotos() whenever a slot's state changes.
     */
    private lateinit var photoGrid: GridLayout

    /**
     * The guarantor's photo slots: key, title and hint. The applicant's own
     * KYC documents are uploaded from their profile.
     */
    private val photoSlots = listOf(
        Triple("photo", "Guarantor's photo", "Their face, clearly"),
        Triple("aadhaar_front", "Aadhaar front", "Side with the photo"),
        Triple("aadhaar_back", "Aadhaar back", "Side with the address"),
        Triple("pan", "PAN card", "If they have one"),
    )

    /** The photo being taken right now, so the result lands on the right tile. */
    private var pending: String? = null
    /**
     * Parsed saved state, kept past onCreate so build() can refill the text fields and keep the
     * saved applying flag. It is null on a fresh start or when the saved string fails to parse.
     */
    private var restored: JSONObject? = null

    /**
     * Runs after the system permission prompt. A grant goes straight on to the camera; a refusal
     * explains that live photos are required and offers the app's details page in system settings.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openCamera()
        else MaterialAlertDialogBuilder(this)
            .setTitle("Camera not allowed")
            .setMessage(
                "The guarantor's documents must be taken live with the camera. " +
                    "Allow the camera in Settings, then try again."
            )
            .setPositiveButton("Open settings") { _, _ ->
                startActivity(
                    Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * The camera app writes into the file given at launch, and ok is false when the user backs
     * out, so nothing is uploaded then. The slot comes from pending, which is also saved in state,
     * so a result arriving after recreation can still reach the right tile.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val slot = pending ?: return@registerForActivityResult
        if (ok) upload(slot, photoFile(slot).readBytes())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved values are set before super.onCreate so they are already in place when it runs.
        // Text fields can't be filled yet, so the parsed object is kept in restored for build(),
        // and missing keys keep their current defaults.
        savedInstanceState?.getString(STATE)?.let {
            restored = runCatching { JSONObject(it) }.getOrNull()?.also { s ->
                type = s.optString("type", type)
                months = s.optInt("months", months)
                hasGuarantor = s.optBoolean("hasGuarantor")
                relation = s.optString("relation")
                pending = s.str("pending")
                applying = s.optBoolean("applying")
                // Only the uploaded URLs come back, not thumbs, so restored slots show the check
                // icon instead of a preview.
                s.optJSONObject("docs")?.let { d ->
                    d.keys().forEach { k -> docs[k] = d.getString(k) }
                }
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // pending is null when no photo is in progress, and org.json drops a key put with a null
        // value, so the key is then simply absent.
        val state = JSONObject()
            .put("type", type).put("months", months)
            .put("hasGuarantor", hasGuarantor).put("relation", relation)
            .put("pending", pending).put("applying", applying)
            .put("docs", JSONObject(docs))
            .put("fields", JSONObject().apply { fields.forEach { (k, v) -> put(k, v.text?.toString()) } })
        outState.putString(STATE, state.toString())
    }

    private lateinit var estimate: LinearLayout
    private lateinit var applyBox: LinearLayout
    private lateinit var submit: MaterialButton
    private lateinit var monthsBox: LinearLayout

    /**
     * A fresh screen opens with the form shown unless it is calculator-only; a restored one keeps
     * whatever applying was saved.
     */
    override fun build() {
        // When restored, keep the saved applying state instead of resetting it.
        if (restored == null) applying = !calculatorOnly
        setTitle(
            if (calculatorOnly) "EMI calculator" else "Apply for a loan",
            if (calculatorOnly) "See the monthly cost" else "JMF will review your request",
        )
        swipe.isEnabled = false

        // Kind of loan.
        body.addView(sectionTitle("What is it for?"))
        // onPick only stores the type.
        body.addView(
            chips(
                listOf("Personal", "Business", "Education", "Medical", "Home repair",
                    "Vehicle", "Gold", "Other"),
                type,
                onPick = { type = it },
            )
        )

        // Amount, as quick-picks and a free-entry field that drives the EMI.
        body.addView(sectionTitle("How much?"))
        val amountBox = sheet(padding = 14)
        // The preset is set inside field() before the watcher is attached, so it doesn't trigger
        // recalc() before the estimate exists.
        field(amountBox, "amount", "Amount (₹)", InputType.TYPE_CLASS_NUMBER, "25000")
        // Quick-picks fill the amount field rather than setting a value directly, so the field's
        // watcher does the recalculating. The label turns "25000" into 25000 / 1000 = 25, shown as
        // "₹25k", and selected is "" so no chip starts checked.
        amountBox.addView(
            chips(
                listOf("10000", "25000", "50000", "100000"),
                selected = "",
                label = { "₹${it.toInt() / 1000}k" },
            ) { amt -> fields["amount"]?.setText(amt) }
        )
        body.addView(amountBox)

        // Tenure: common choices, plus any length via "other".
        body.addView(sectionTitle("Over how many months?"))
        // A holder that renderMonths() empties and refills whenever the tenure changes.
        monthsBox = vbox()
        body.addView(monthsBox)
        renderMonths()

        // The EMI estimate, recalculated live.
        estimate = vbox(padding = 20).apply {
            background = rounded(col(R.color.ink), 24)
        }
        // Starts empty; the recalc() call at the end of build() fills it.
        body.addView(estimate.margins(top = 18))

        // The application form, shown after the user taps through.
        applyBox = vbox()
        applyBox.addView(sectionTitle("About you"))
        val about = sheet(padding = 14)
        field(about, "income", "Monthly income (₹)", InputType.TYPE_CLASS_NUMBER, null)
        field(about, "work", "Your work, e.g. shop owner, farmer", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null)
        field(about, "purpose", "What will you use it for?", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE, null)
        applyBox.addView(about)

        // Optional guarantor details.
        buildGuarantor()
        // Only a note: unverified KYC doesn't block applying.
        if (session.kycStatus != "verified") {
            applyBox.addView(
                text(
                    "JMF needs your KYC documents before it can approve a loan. " +
                        "You can apply now and upload them from your profile.",
                    T.MUTED, col(R.color.due),
                ).margins(top = 12)
            )
        }
        body.addView(applyBox)
        // The form is built in every mode and only hidden, so tapping Apply just reveals it. Its
        // fields always exist and are always saved.
        applyBox.visibility = if (applying) View.VISIBLE else View.GONE

        // One button does two jobs: the first tap reveals the form and relabels the button, and
        // later taps call send().
        submit = button(if (applying) "Send loan request" else "Apply for this loan") {
            if (!applying) {
                applying = true
                applyBox.visibility = View.VISIBLE
                submit.text = "Send loan request"
                setTitle("Apply for a loan", "JMF will review your request")
            } else send()
        }
        pinFooter(submit)

        // Runs after every field() call above, so every key already exists in fields. setText
        // fires each field's watcher, and estimate is already initialised, so refilled amount and
        // income values reach recalc().
        restored?.optJSONObject("fields")?.let { f ->
            fields.forEach { (key, input) -> f.str(key)?.let { input.setText(it) } }
        }
        // Covers a calculator-only screen restored after the user tapped Apply, since the title
        // set at the top still says calculator.
        if (applying) {
            submit.text = "Send loan request"
            setTitle("Apply for a loan", "JMF will review your request")
        }
        // First draw uses the default rate; load() redraws once the fetched rate arrives.
        recalc()
    }

    /**
     * A guarantor is someone who will pay if the borrower can't. Collects their
     * details and photos of their documents.
     */
    private fun buildGuarantor() {
        // Needs applyBox to exist already. guarantorBox is assigned further down, before the
        // toggle chip can be tapped.
        applyBox.addView(sectionTitle("Guarantor"))
        applyBox.addView(
            text(
                "Someone who will pay if you can't. A guarantor makes approval " +
                    "easier. They sign the agreement with you after JMF approves.",
                T.MUTED,
            ).margins(bottom = 8)
        )
        applyBox.addView(
            chips(
                listOf("no", "yes"),
                selected = if (hasGuarantor) "yes" else "no",
                label = { if (it == "yes") "Yes, add a guarantor" else "No guarantor" },
            ) {
                // The toggle only shows or hides the block. Typed details and photos stay, but
                // guarantor() ignores them while hasGuarantor is false.
                hasGuarantor = it == "yes"
                guarantorBox.visibility = if (hasGuarantor) View.VISIBLE else View.GONE
            }
        )
        guarantorBox = vbox()
        val box = sheet(padding = 14)
        field(box, "g_name", "Guarantor's full name", InputType.TYPE_TEXT_FLAG_CAP_WORDS, null)
        field(box, "g_father", "Their father's / guardian's name", InputType.TYPE_TEXT_FLAG_CAP_WORDS, null)
        field(box, "g_phone", "Their mobile number", InputType.TYPE_CLASS_PHONE, null)
        box.addView(text("How are they related to you?", T.MUTED).margins(top = 2, bottom = 2))
        // relation isn't a text field, so it is saved separately in state.
        box.addView(chips(RELATIONS, relation) { relation = it })
        field(box, "g_address", "Their address", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null)
        field(box, "g_work", "Their work, e.g. farmer, shop owner", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, null)
        // guarantor() strips non-digits from this and requires exactly 12.
        field(box, "g_aadhaar", "Their Aadhaar number", InputType.TYPE_CLASS_NUMBER, null)
        field(box, "g_pan", "Their PAN number (optional)", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, null)
        guarantorBox.addView(box.margins(top = 4))

        // The guarantor's documents, taken live with the camera.
        guarantorBox.addView(text("Guarantor's documents", T.STRONG).margins(top = 14))
        guarantorBox.addView(
            text(
                "Tap a box to open the camera. Hold the card flat in good light " +
                    "with all four corners showing.",
                T.MUTED,
            ).margins(bottom = 8)
        )
        // Two columns, so the four slots form a 2×2 grid.
        photoGrid = GridLayout(this).apply { columnCount = 2 }
        guarantorBox.addView(photoGrid)
        renderPhotos()
        guarantorBox.visibility = if (hasGuarantor) View.VISIBLE else View.GONE
        applyBox.addView(guarantorBox)
    }

    private lateinit var guarantorBox: LinearLayout

    /** The guarantor's photo and documents, drawn as tappable camera boxes. */
    private fun renderPhotos() {
        // Each tile bakes its state into its look and its click handler, so every change redraws
        // all of them rather than updating one.
        photoGrid.removeAllViews()
        photoSlots.forEach { (code, title, hint) ->
            photoGrid.addView(
                photoTile(code, title, hint),
                GridLayout.LayoutParams().apply {
                    // Width 0 with a column weight of 1 makes both columns share the row equally.
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(dp(4), dp(4), dp(4), dp(4))
                },
            )
        }
    }

    /** One guarantor photo: an empty box to tap, then the thumbnail once taken. */
    private fun photoTile(code: String, title: String, hint: String): View {
        // taken and busy are read once when the tile is built, and the click listener uses this
        // busy value, so a tile has to be redrawn for either to change.
        val taken = code in docs
        val busy = code in uploading
        return vbox(padding = 12).apply {
            background = rounded(col(R.color.surface), 18, if (taken) col(R.color.ok) else col(R.color.line))

            addView(
                FrameLayout(context).apply {
                    background = rounded(col(R.color.gold_wash), 12)
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(100))
                    // A thumbnail fills the box when one exists. Otherwise an icon shows: a check
                    // when uploaded without a local preview (as after restore), a person for the
                    // face photo, a plus for documents. addView returns Unit, so the elvis branch
                    // runs only when thumbs has no entry.
                    thumbs[code]?.let {
                        addView(
                            ImageView(context).apply {
                                setImageBitmap(it)
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                background = rounded(col(R.color.gold_wash), 12)
                                clipToOutline = true
                            },
                            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                        )
                    } ?: addView(
                        ImageView(context).apply {
                            setImageResource(
                                when {
                                    taken -> R.drawable.ic_check
                                    code == "photo" -> R.drawable.ic_person
                                    else -> R.drawable.ic_add
                                }
                            )
                            setColorFilter(col(if (taken) R.color.ok else R.color.gold))
                        },
                        FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER),
                    )
                    // The spinner is drawn over the thumbnail while the upload runs.
                    if (busy) addView(
                        ProgressBar(context),
                        FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER),
                    )
                }
            )
            addView(text(title, T.STRONG).margins(top = 10))
            addView(
                text(
                    when {
                        busy -> "Uploading…"
                        taken -> "Added. Tap to take again"
                        else -> hint
                    },
                    T.SMALL, if (taken) col(R.color.ok) else null,
                )
            )
            isClickable = true
            // Retaking an uploaded slot is allowed; the new upload replaces that slot's URL in
            // docs.
            setOnClickListener {
                if (!busy) {
                    pending = code
                    takePhoto()
                }
            }
        }
    }

    /**
     * One fixed file per slot under the cache directory, so each new photo for a slot overwrites
     * the last one. mkdirs creates the folder the first time and does nothing after that.
     */
    private fun photoFile(code: String): File =
        File(cacheDir, "kyc").apply { mkdirs() }.let { File(it, "guarantor_$code.jpg") }

    private fun takePhoto() {
        // Asks for the camera permission only when it isn't granted yet; the result callback then
        // continues to openCamera().
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED -> openCamera()
            else -> cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openCamera() {
        // pending must have been set by a tile tap; without it there is no file to hand the
        // camera.
        val code = pending ?: return
        try {
            // The authority "$packageName.files" must match a FileProvider declared for this app,
            // or getUriForFile throws and the catch below reports it.
            takePicture.launch(
                FileProvider.getUriForFile(this, "$packageName.files", photoFile(code))
            )
        } catch (e: Exception) {
            say("Couldn't open the camera. Please try again, or ask JMF for help.")
        }
    }

    private fun upload(code: String, raw: ByteArray) {
        // A null result means the bytes couldn't be decoded. The slot then stays exactly as it
        // was.
        val image = decodeScaled(raw, 1600)
        if (image == null) {
            say("That photo couldn't be read. Try again.")
            return
        }
        // The preview is stored first, so the tile shows the photo under a spinner while it
        // uploads.
        thumbs[code] = image
        // The decoded bitmap is re-encoded as JPEG at quality 85, so the file sent is not the
        // camera's original.
        val bytes = ByteArrayOutputStream()
            .apply { image.compress(Bitmap.CompressFormat.JPEG, 85, this) }
            .toByteArray()
        uploading += code
        renderPhotos()
        // lifecycleScope cancels the upload if the activity is destroyed.
        lifecycleScope.launch {
            try {
                val data = api.upload(
                    "/api/me/applications/upload", "image", bytes, "image/jpeg",
                    "guarantor_$code.jpg",
                )
                // The stored value is the URL inside the response's data object. A missing key
                // throws and is handled as a failed upload.
                docs[code] = data.getJSONObject("data").getString("url")
            } catch (e: Exception) {
                say("Upload failed: ${e.message}. Tap the box to try again.")
                // Both the preview and the URL are dropped, so the tile goes back to empty and
                // guarantor() asks for the photo again, even if an earlier upload for that slot
                // had succeeded.
                thumbs.remove(code)
                docs.remove(code)
            } finally {
                // Clears the busy flag on success and failure alike, then redraws.
                uploading -= code
                renderPhotos()
            }
        }
    }

    /**
     * Returns the trimmed text of a field, or "" when the key has no field.
     */
    private fun typed(key: String) = fields[key]?.text?.toString()?.trim().orEmpty()

    /**
     * Validates the guarantor block. Returns the guarantor's details or an
     * error message; both are null when no guarantor was chosen.
     */
    private fun guarantor(): Pair<JSONObject?, String?> {
        // The checks run in order, and only the first failure is reported.
        if (!hasGuarantor) return null to null
        // Keeps the last ten digits, so "+91 98765 43210" becomes "9876543210", which passes the
        // 6-to-9 first-digit rule. The user's own phone is normalised the same way, so a guarantor
        // can't reuse it in another format.
        val phone = typed("g_phone").filter(Char::isDigit).takeLast(10)
        val aadhaar = typed("g_aadhaar").filter(Char::isDigit)
        val pan = typed("g_pan").uppercase()
        val problem = when {
            typed("g_name").length < 2 -> "Enter the guarantor's full name, or choose No guarantor"
            !phone.matches(Regex("^[6-9]\\d{9}$")) -> "Enter the guarantor's 10-digit mobile number"
            phone == session.phone?.filter(Char::isDigit)?.takeLast(10) ->
                "The guarantor can't use your own number"
            relation.isBlank() -> "Choose how the guarantor is related to you"
            typed("g_address").isBlank() -> "Enter the guarantor's address"
            aadhaar.length != 12 -> "Enter the guarantor's 12-digit Aadhaar number"
            // PAN is optional. A blank value passes; anything else must be five letters, four
            // digits and a letter after uppercasing.
            pan.isNotEmpty() && !pan.matches(Regex("^[A-Z]{5}\\d{4}[A-Z]$")) ->
                "That PAN doesn't look right, e.g. ABCDE1234F"
            // This comes before the missing-photo checks, so a photo still uploading gets the wait
            // message instead of "take the photo".
            uploading.isNotEmpty() -> "Wait for the photos to finish uploading"
            "photo" !in docs -> "Take the guarantor's photo"
            "aadhaar_front" !in docs || "aadhaar_back" !in docs ->
                "Take both sides of the guarantor's Aadhaar"
            else -> null
        }
        if (problem != null) return null to problem

        // Blank optional values become null, which org.json drops, so those keys are left out.
        // documents carries every uploaded URL, including pan when one was taken.
        return JSONObject()
            .put("name", typed("g_name"))
            .put("guardian_name", typed("g_father").ifBlank { null })
            .put("phone", phone)
            .put("relation", relation)
            .put("address", typed("g_address"))
            .put("occupation", typed("g_work").ifBlank { null })
            .put("aadhaar", aadhaar)
            .put("pan", pan.ifBlank { null })
            .put("documents", JSONObject(docs))
            .let { it to null }
    }

    /**
     * Runs without a spinner; the recalc() inside redraws the estimate at the fetched rate.
     */
    override fun load() {
        // JMF's default rate, used for the estimate.
        safely(showSpinner = false) {
            val settings = api.getData("/api/settings/loans")
            // optDouble gives NaN when the key is missing or not a number, so NaN and negative
            // values both leave rate unchanged.
            settings.optDouble("defaultRate").takeIf { !it.isNaN() && it >= 0 }?.let { rate = it }
            recalc()
        }
    }

    /** Quick-pick tenures plus a custom length for one that isn't listed. */
    private val presets = listOf(3, 6, 9, 12, 18, 24, 36)

    private fun renderMonths() {
        monthsBox.removeAllViews()
        // A tenure from the dialog that isn't a preset, e.g. 15, checks the "other" chip and
        // labels it "15 months". A preset tenure leaves that chip reading "Other".
        val isCustom = months !in presets
        monthsBox.addView(
            chips(
                (presets.map { it.toString() } + "other"),
                selected = if (isCustom) "other" else months.toString(),
                label = {
                    when {
                        it == "other" && !isCustom -> "Other"
                        it == "other" -> "$months months"
                        else -> "$it months"
                    }
                },
            ) { pick ->
                if (pick == "other") askMonths()
                else { months = pick.toInt(); renderMonths(); recalc() }
            }
        )
    }

    /** Type any number of months, up to ten years. */
    private fun askMonths() {
        // LengthFilter(3) caps typing at 999; the Set handler still enforces the range of 1 to
        // 120.
        val input = TextInputEditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            textSize = 18f
            filters = arrayOf(InputFilter.LengthFilter(3))
            setText(months.toString())
            selectAll()
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("How many months?")
            .setMessage("Any length from 1 to 120 months.")
            .setView(vbox().apply {
                setPadding(dp(22), dp(8), dp(22), 0)
                addView(TextInputLayout(context, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
                    hint = "Months"
                    addView(input)
                })
            })
            .setPositiveButton("Set") { _, _ ->
                val value = input.text?.toString()?.toIntOrNull()
                // An empty or out-of-range entry keeps the old months. The redraw then moves the
                // check back onto the real tenure, because tapping "other" had already checked
                // that chip.
                if (value != null && value in 1..120) months = value else say("Choose between 1 and 120 months")
                renderMonths(); recalc()
            }
            .setNegativeButton("Cancel") { _, _ -> renderMonths() }
            // Back or a tap outside runs neither button, so the real tenure's chip is put back here.
            .setOnCancelListener { renderMonths() }
            .show()
    }

    /**
     * Empty or unparseable text counts as 0.0, which recalc() treats as no amount. income() stays
     * null instead, so the income note can be skipped.
     */
    private fun amount() = fields["amount"]?.text?.toString()?.toDoubleOrNull() ?: 0.0
    private fun income() = fields["income"]?.text?.toString()?.toDoubleOrNull()

    /** EMI = P·r·(1+r)^n / ((1+r)^n − 1), with r the monthly rate. Zero interest falls back to P/n. */
    private fun emi(principal: Double, tenure: Int): Double {
        // Converts the annual percentage to a monthly fraction: 28 / 12 / 100 ≈ 0.02333. For P =
        // 25000 and n = 12, growth ≈ 1.3189, and the EMI is 25000 × 0.02333 × 1.3189 / 0.3189 ≈
        // 2412.5. The zero-rate branch avoids 0/0: 12000 over 12 months gives 1000.
        val r = rate / 12 / 100
        if (principal <= 0 || tenure <= 0) return 0.0
        if (r == 0.0) return principal / tenure
        val growth = (1 + r).pow(tenure)
        return principal * r * growth / (growth - 1)
    }

    /** Redraws the estimate. Called when the amount, income, tenure or rate changes. */
    fun recalc() {
        // Can be reached before build() assigns estimate, e.g. from load() or a text watcher.
        // Returning early keeps the lateinit from throwing.
        if (!::estimate.isInitialized) return
        estimate.removeAllViews()
        val p = amount()
        if (p <= 0) {
            estimate.addView(text("Enter an amount to see your EMI.", T.BODY, col(R.color.on_ink_muted)))
            return
        }

        // With 25000 over 12 months at 28%, total ≈ 28950 and interest ≈ 3950.
        val monthly = emi(p, months)
        val total = monthly * months
        val interest = total - p

        estimate.addView(text("Your monthly EMI would be about", T.MUTED, col(R.color.on_ink_muted)))
        estimate.addView(text(rupees(monthly), T.DISPLAY, Color.WHITE).margins(top = 4))
        estimate.addView(text("for $months months", T.BODY, col(R.color.on_ink_muted)))

        estimate.addView(
            View(this).apply {
                // A one-pixel translucent white rule between the headline and the breakdown.
                setBackgroundColor(0x33FFFFFF)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
            }.margins(top = 14, bottom = 10)
        )

        fun line(label: String, value: String) {
            estimate.addView(hbox().apply {
                setPadding(0, dp(3), 0, dp(3))
                addView(text(label, T.MUTED, col(R.color.on_ink_muted)).weight(1f))
                addView(text(value, T.STRONG, Color.WHITE))
            })
        }
        line("You borrow", rupees(p))
        line("Interest", rupees(interest))
        line("You repay in all", rupees(total))

        // share is truncated. An EMI of 2412.5 on an income of 6000 is 40.2%, shown as 40% with
        // the middle note; on 4000 it is 60%, which gets the warning text in gold. Zero or missing
        // income shows no note.
        income()?.takeIf { it > 0 }?.let { inc ->
            val share = (monthly / inc * 100).toInt()
            val note = when {
                share > 50 -> "That's $share% of your income. A smaller amount or more months would be easier to repay."
                share > 35 -> "That's $share% of your monthly income."
                else -> "That's $share% of your income, which should be comfortable."
            }
            estimate.addView(
                text(note, T.SMALL, col(if (share > 50) R.color.gold_light else R.color.on_ink_muted))
                    .margins(top = 10)
            )
        }
        // Whole rates print without decimals: 28.0 shows as "28", 26.5 as "26.5".
        estimate.addView(
            text("Estimate at ${if (rate % 1.0 == 0.0) rate.toInt() else rate}% a year. " +
                "JMF confirms the final rate when it approves.", T.SMALL, col(R.color.on_ink_muted))
                .margins(top = 10)
        )
    }

    private fun send() {
        val amount = amount()
        // The minimum of 1000 is enforced only here, not in the estimate.
        if (amount < 1000) return say("Enter an amount of at least ₹1,000")
        val purpose = fields["purpose"]?.text
        if (purpose.isNullOrBlank()) return say("Tell JMF what the loan is for")

        // guarantor is null both when none was chosen and when there is a problem; the problem
        // case returns first.
        val (guarantor, problem) = guarantor()
        if (problem != null) return say(problem)

        // Disabled so a second tap can't post twice while the request runs.
        submit.isEnabled = false
        submit.text = "Sending…"
        safely {
            try {
                // A missing guarantor is sent as JSONObject.NULL, so the key is present with an
                // explicit null. A null monthly_income and a blank employment use plain null,
                // which org.json drops from the body.
                val data = api.post(
                    "/api/me/applications/loan",
                    JSONObject()
                        .put("loan_type", type)
                        .put("amount", amount)
                        .put("tenure_months", months)
                        .put("purpose", fields["purpose"]?.text?.toString()?.trim())
                        .put("monthly_income", income())
                        .put("employment", fields["work"]?.text?.toString()?.trim()?.ifBlank { null })
                        .put("guarantor", guarantor ?: JSONObject.NULL),
                )
                // Falls back to "Request sent" when the response has no message.
                say(data.optString("message", "Request sent"))
                startActivity(Intent(this, ApplicationsActivity::class.java))
                finish()
            } finally {
                // Restores the button whether the post succeeded or threw.
                submit.isEnabled = true
                submit.text = "Send loan request"
            }
        }
    }

    // ---- Field builders ----

    private fun field(parent: LinearLayout, key: String, hint: String, type: Int, preset: String?) {
        val layout = TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle)
        val input = TextInputEditText(layout.context).apply {
            // A flags-only type such as TYPE_TEXT_FLAG_CAP_SENTENCES has no class bits, so
            // TYPE_CLASS_TEXT is added. TYPE_CLASS_NUMBER and TYPE_CLASS_PHONE already carry a
            // class and pass through unchanged.
            inputType = if ((type and InputType.TYPE_MASK_CLASS) == 0) type or InputType.TYPE_CLASS_TEXT else type
            textSize = 16f
            preset?.let { setText(it) }
            // Amount and income drive the live estimate.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Only amount and income redraw the estimate; other keys just hold text.
                    if (key == "amount" || key == "income") recalc()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        // Reusing a key replaces the earlier entry, so each key should be built once.
        fields[key] = input
        layout.hint = hint
        layout.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        layout.setBoxBackgroundColor(col(R.color.surface))
        layout.setBoxStrokeColorStateList(ColorStateList.valueOf(col(R.color.ink)))
        layout.setBoxCornerRadii(dp(12).toFloat(), dp(12).toFloat(), dp(12).toFloat(), dp(12).toFloat())
        layout.addView(input)
        parent.addView(layout.margins(bottom = 10))
    }

    private fun chips(
        options: List<String>,
        selected: String,
        label: (String) -> String = { it },
        onPick: (String) -> Unit,
    ): ChipGroup {
        val group = ChipGroup(this)
        // Single selection, so checking one chip unchecks the rest.
        group.isSingleSelection = true
        options.forEach { option ->
            group.addView(Chip(group.context).apply {
                text = label(option)
                isCheckable = true
                // The initial check is set before the listener is attached, so building a group
                // never calls onPick. The listener acts only when a chip becomes checked, never
                // when it is unchecked.
                isChecked = option == selected
                setOnCheckedChangeListener { _, checked -> if (checked) onPick(option) }
            })
        }
        return group
    }

    companion object {
        /**
         * Annual percentage used until load() replaces it.
         */
        private const val DEFAULT_RATE = 28.0
        /**
         * Bundle key under which the whole JSON state is saved.
         */
        private const val STATE = "apply_loan_form"
        private val RELATIONS = listOf(
            "Father", "Mother", "Brother", "Sister", "Husband", "Wife",
            "Son", "Daughter", "Uncle", "Aunt", "Relative", "Friend", "Neighbour",
        )
    }
}
