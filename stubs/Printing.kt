// Stands in for the phone's print spooler and for the WebView's (Chromium's) print adapter, both
// missing under Robolectric: there PrintManager has no service and createPrintDocumentAdapter gives
// null. The spooler runs a job's adapter at once into target/print/<job name>.pdf and lists the job
// in PrintManager.getPrintJobs; the adapter writes the text of the HTML the WebView was given.
// Robolectric also gives every activity one shared base context, whose PrintManager prints for the
// application ("only from an activity"); each activity gets its own context, as on a phone, so the
// activity that asks for the PrintManager is the one that prints.
package stubs

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.IPrintManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowWebView

object Printing {
    /** Where each job's document lands, as "<job name>.pdf". */
    val spool = File("target/print")
    private val jobs = mutableListOf<PrintJobInfo>()

    fun install(app: Application) {
        jobs.clear(); spool.deleteRecursively(); spool.mkdirs()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PRINTING, true)
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager::class.java, proxy<IPrintManager> { name, a ->
            when (name) {
                "print" -> { spoolJob(a[0] as String, a[1]!!, a[2] as PrintAttributes); null }
                "getPrintJobInfos" -> jobs.toList()
                "getPrintJobInfo" -> jobs.find { it.id == a[0] }
                else -> null
            }
        })
        System.setProperty("robolectric.createActivityContexts", "true")
    }

    private inline fun <reified T> proxy(crossinline call: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> call(m.name, a ?: arrayOf()) } as T

    /** Lays the document out and writes it, as the spooler does before the printer gets it. */
    private fun spoolJob(name: String, delegate: Any, attributes: PrintAttributes) {
        val adapter = delegate.javaClass.getDeclaredField("mDocumentAdapter").apply { isAccessible = true }.get(delegate) as PrintDocumentAdapter
        val job = PrintJobInfo().apply { setId(PrintJobId()); label = name; this.attributes = attributes; state = PrintJobInfo.STATE_FAILED }
        jobs += job
        adapter.onStart()
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) =
                ParcelFileDescriptor.open(File(spool, "$name.pdf"), ParcelFileDescriptor.parseMode("w")).use {
                    adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) { job.state = PrintJobInfo.STATE_COMPLETED }
                    })
                }
        }, Bundle())
        adapter.onFinish()
    }

    class HtmlAdapter(val html: String, val name: String) : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal, done: LayoutResultCallback, extras: Bundle?) =
            done.onLayoutFinished(PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)

        override fun onWrite(pages: Array<PageRange>, to: ParcelFileDescriptor, cancel: CancellationSignal, done: WriteResultCallback) {
            val text = html.replace(Regex("(?s)<head>.*?</head>"), "").replace(Regex("<(br|/p|/tr|/h\\d|/div)>"), "\n")
                .replace(Regex("<[^>]*>"), " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
            // This writes only the HTML's text through PDFBox, ignoring page ranges and
            // cancellation, unlike the WebView's adapter, which renders the page.
            FileOutputStream(to.fileDescriptor).write(textPdf(text.lines().map { it.trim() }.filter { it.isNotEmpty() }))
            done.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}

/** The WebView's print adapter, set in src/test/resources/robolectric.properties: ShadowWebView puts a
 *  fresh null-answering provider into a WebView whenever it shows, so no set-up can hook it later. */
@Implements(WebView::class)
class PrintableWebView : ShadowWebView() {
    @Implementation
    protected fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter =
        Printing.HtmlAdapter(lastLoadDataWithBaseURL?.data.orEmpty(), name)
}
