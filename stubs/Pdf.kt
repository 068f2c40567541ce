// Stands in for the backend's PDF service: the passbook and the statement, drawn with PDFBox from
// the same JSON the passbook screen reads.
package stubs

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.json.JSONObject

/** Passbook: the holder, then every entry of each account. */
internal fun passbookPdf(book: JSONObject): ByteArray = Sheet().run {
    header("Passbook", book)
    for (a in accounts(book)) {
        account(a)
        val cols = listOf(Col(0f), Col(62f), Col(262f), Col(375f, true), Col(435f, true), Col(495f, true))
        row(cols, listOf("Date", "Particulars", "Mode", "Credit", "Debit", "Balance"), bold = true)
        a.optJSONArray("entries").objects().forEach { e ->
            row(cols, listOf(e.text("date").orEmpty(), e.text("particulars").orEmpty().take(40), e.text("mode").orEmpty(),
                if (e.isNull("credit")) "" else money(e.optDouble("credit")),
                if (e.isNull("debit")) "" else money(e.optDouble("debit")), money(e.optDouble("balance"))))
        }
        gap(12f)
    }
    bytes()
}

/** Statement: the holder, then a summary table per account. */
internal fun statementPdf(book: JSONObject): ByteArray = Sheet().run {
    header("Statement", book)
    for (a in accounts(book)) {
        account(a)
        val d = a.optJSONObject("details") ?: JSONObject()
        val entries = a.optJSONArray("entries").objects()
        val facts = if (a.text("kind") == "loan") listOf(
            "Still to pay" to money(a.optDouble("balance")),
            "EMI" to money(d.optDouble("emi")),
            "EMIs paid" to "${a.optInt("paidInstalments")} of ${a.optInt("totalInstalments")}",
            "Next due" to (a.optJSONObject("nextDue")?.let { "${money(it.optDouble("amount"))} on ${it.text("dueDate")}" } ?: "None"),
            "Overdue" to money(a.optDouble("overdue")),
            "Late fee" to (d.text("lateFee") ?: "None"),
            "Total paid" to money(entries.sumOf { it.optDouble("credit", 0.0) }),
        ) else listOf(
            "Balance" to money(a.optDouble("balance")),
            "Instalment" to if (d.text("paymentType") == "One-time") "One-time" else "${money(d.optDouble("instalment"))} ${d.text("paymentType").orEmpty()}",
            "Interest" to "${d.optDouble("interestRate")}% a year",
            "Opened" to d.text("openDate").orEmpty(),
            "Matures" to (d.text("maturityDate") ?: "No fixed date"),
            "Credits" to money(entries.sumOf { it.optDouble("credit", 0.0) }),
            "Debits" to money(entries.sumOf { it.optDouble("debit", 0.0) }),
        )
        val cols = listOf(Col(0f), Col(160f))
        facts.forEach { (k, v) -> row(cols, listOf(k, v)) }
        gap(12f)
    }
    bytes()
}

/** Lines of plain text, wrapped at 95 characters: the print stand-in's document (Printing.kt). */
internal fun textPdf(lines: List<String>): ByteArray = Sheet().run {
    lines.flatMap { Regex(".{1,95}(\\s+|$)").findAll(it).map { m -> m.value.trim() }.toList() }.forEach { line(it) }
    bytes()
}

private fun accounts(book: JSONObject) = book.optJSONArray("deposits").objects() + book.optJSONArray("loans").objects()

private fun money(x: Double) = rupees(if (x.isNaN()) 0.0 else x, "Rs. ")

private class Col(val x: Float, val right: Boolean = false)

// Made once: each PDType1Font looks for a system font to render with and logs when it finds none.
private val regular by lazy { PDType1Font(FontName.HELVETICA) }
private val heavy by lazy { PDType1Font(FontName.HELVETICA_BOLD) }

/** A4 pages of Helvetica text, starting a new page when the current one is full. */
private class Sheet {
    private val doc = PDDocument()
    private var out: PDPageContentStream? = null
    private var y = 0f

    fun header(kind: String, book: JSONObject) {
        val c = book.getJSONObject("customer")
        val t = book.getJSONObject("totals")
        line("JMF Finance - $kind", 16f, true)
        line("${c.text("name")}  |  Customer ID ${c.text("customerNo")}  |  +91 ${c.text("phone")}")
        line("Savings ${money(t.optDouble("depositBalance"))}  |  Loans to pay ${money(t.optDouble("loanOutstanding"))}  |  Printed ${LocalDate.now()}")
        gap(10f)
    }

    fun account(a: JSONObject) {
        line(a.text("title").orEmpty(), 12f, true)
        line("${if (a.text("kind") == "loan") "Loan No." else "A/c No."} ${a.text("accountNo")}  |  ${a.text("status")?.replaceFirstChar { it.uppercase() }}" +
            (a.text("suspendedReason")?.let { "  |  Suspended: $it" } ?: ""))
        gap(4f)
    }

    fun line(text: String, size: Float = 10f, bold: Boolean = false) {
        room(size + 5f)
        put(MARGIN, text, size, bold)
    }

    fun row(cols: List<Col>, cells: List<String>, bold: Boolean = false) {
        room(14f)
        cols.zip(cells).forEach { (col, text) ->
            val width = (if (bold) heavy else regular).getStringWidth(clean(text)) / 1000 * 9f
            put(MARGIN + col.x - if (col.right) width else 0f, text, 9f, bold)
        }
    }

    fun gap(h: Float) { y -= h }

    fun bytes(): ByteArray {
        if (out == null) room(0f)
        out?.close()
        return ByteArrayOutputStream().also { doc.save(it); doc.close() }.toByteArray()
    }

    private fun room(h: Float) {
        if (out == null || y - h < MARGIN) {
            out?.close()
            val page = PDPage(PDRectangle.A4).also(doc::addPage)
            out = PDPageContentStream(doc, page)
            y = page.mediaBox.height - MARGIN
        }
        y -= h
    }

    private fun put(x: Float, text: String, size: Float, bold: Boolean) = out!!.run {
        beginText()
        setFont(if (bold) heavy else regular, size)
        newLineAtOffset(x, y)
        showText(clean(text))
        endText()
    }

    /** Helvetica (WinAnsi) has no rupee sign or Indian scripts: keep Latin-1, mark the rest. */
    private fun clean(s: String) = s.replace("₹", "Rs. ").map { if (it.code in 32..126 || it.code in 160..255) it else '?' }.joinToString("")

    companion object { const val MARGIN = 50f }
}
