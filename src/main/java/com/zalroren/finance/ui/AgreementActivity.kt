/*
 * Shows one loan or deposit agreement, collects the customer's or the guarantor's signature, and
 * prints the agreement. load() fetches the agreement JSON and hands it to render(), which sets the
 * title, the sign button and the WebView HTML. render() uses web and signBtn, so build() must run
 * before it. The sign button opens SignActivity through the signer launcher, and the returned PNG
 * is uploaded. The server's reply goes back through render(), so the screen shows the new signing
 * state.
 */
package com.zalroren.finance.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import java.io.File

/**
 * Shows a loan or deposit agreement, lets the customer (or then the guarantor)
 * sign it here, and print or save it as a PDF.
 */
class AgreementActivity : Screen() {

  companion object {
    /**
     * Starts this screen with the agreement kind and reference id as extras.
     */
    fun open(c: Context, kind: String, id: String) {
      c.startActivity(Intent(c, AgreementActivity::class.java)
        .putExtra(EXTRA_KIND, kind).putExtra(EXTRA_ID, id))
    }

    const val EXTRA_KIND = "kind"
    const val EXTRA_ID = "id"
  }

  /**
   * A missing kind becomes "loan", and every other value gets the deposit titles.
   */
  internal val kind by lazy { intent.getStringExtra(EXTRA_KIND) ?: "loan" }
  /**
   * The !! throws on first access if the id extra was not supplied.
   */
  internal val refId by lazy { intent.getStringExtra(EXTRA_ID)!! }

  private lateinit var web: WebView
  private lateinit var signBtn: MaterialButton
  private var agreement: JSONObject? = null
  /**
   * Set only by render(); startSigning() and the signer callback read it to choose the guarantor
   * path.
   */
  internal var signingGuarantor = false

  private val signer: ActivityResultLauncher<SignActivity.Contract.Input> =
    registerForActivityResult(SignActivity.Contract()) { out ->
      if (out == null) return@registerForActivityResult
      safely {
        // For example, kind "loan" and refId "42" give
        // /api/me/agreements/loan/42/sign?who=guarantor.
        val who = if (signingGuarantor) "?who=guarantor" else ""
        val data = api.upload(
          "/api/me/agreements/$kind/$refId/sign$who",
          "image", out.file.readBytes(), "image/png", "signature.png"
        )
        say(data.optString("message", "Agreement signed"))
        // Re-rendering the reply's data object updates the title, the button and the HTML to match
        // the new signing state.
        render(data.getJSONObject("data"))
      }
    }

  override fun build() {
    setTitle(if (kind == "loan") "Loan agreement" else "Deposit agreement")

    web = WebView(this).apply {
      webViewClient = WebViewClient()
      settings.javaScriptEnabled = false
      setBackgroundColor(Color.WHITE)
    }
    show(sheet(4).apply { addView(web, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) })

    signBtn = button("Sign agreement", B.PRIMARY) { startSigning() }

    pinFooter(hbox().apply {
      addView(weight(signBtn, 1.4f).margins(end = 8))
      addView(weight(context.button("Print / Save PDF", B.OUTLINE) { print() }, 1f))
    })
  }

  override fun load() {
    safely { render(api.getData("/api/me/agreements/$kind/$refId")) }
  }

  internal fun render(data: JSONObject) {
    // If there is no agreement object, render() returns early and keeps the previous state and
    // button.
    val ag = data.optJSONObject("agreement") ?: return
    agreement = ag

    setTitle(
      if (kind == "loan") "Loan agreement" else "Deposit agreement",
      ag.str("agreement_no")?.let { no ->
        when {
          !ag.optBoolean("signed") -> "$no · Not signed yet"
          // opt gives null when the key is missing, so only an explicit false counts as waiting
          // for the guarantor.
          ag.opt("guarantor_signed") == false -> "$no · Guarantor to sign"
          else -> "$no · Signed"
        }
      }
    )

    // Once both sign, the agreement is final.
    signingGuarantor = ag.optBoolean("signed") && ag.opt("guarantor_signed") == false
    signBtn.text = if (signingGuarantor) "Guarantor signs" else "Sign agreement"
    // The button is hidden only when the customer has signed and no guarantor signature is
    // pending.
    signBtn.visibility = if (ag.optBoolean("signed") && !signingGuarantor) View.GONE else View.VISIBLE

    // trimEnd followed by "/" leaves exactly one trailing slash on the base, so a base ending "//"
    // ends in "/".
    web.loadDataWithBaseURL(
      com.zalroren.finance.BuildConfig.API_BASE.trimEnd('/') + "/", data.optString("html"),
      "text/html", "utf-8", null
    )
  }

  private fun startSigning() {
    if (signingGuarantor) {
      val g = agreement?.optJSONObject("guarantor")
      // Both paths use the same cache file, and a guarantor without a name shows as "Guarantor".
      signer.launch(SignActivity.Contract.Input("Guarantor's signature", g?.str("name") ?: "Guarantor", File(cacheDir, "agreement-sign.png")))
    } else {
      val c = agreement?.optJSONObject("customer")
      // If the customer has no name, session.name is used, and it may be null.
      signer.launch(SignActivity.Contract.Input("Your signature", c?.str("name") ?: session.name, File(cacheDir, "agreement-sign.png")))
    }
  }

  private fun print() {
    // For example, "L/12/3" becomes "Agreement L-12-3"; with no agreement or number the name is
    // "Finance agreement".
    val name = agreement?.str("agreement_no")?.replace('/', '-')?.let { "Agreement $it" } ?: "Finance agreement"
    (getSystemService(PRINT_SERVICE) as PrintManager).print(
      name, web.createPrintDocumentAdapter(name),
      PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
    )
  }
}
