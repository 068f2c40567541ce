// Stands in for parts of the phone that Robolectric's host JVM lacks: Android's HTTP stack accepts
// PATCH (the JDK's HttpURLConnection, used in its place, refuses it), the Android Keystore, printing
// (Printing.kt) and the media provider that keeps Downloads (Downloads.kt).
package stubs

import androidx.core.content.FileProvider
import java.net.HttpURLConnection
import org.robolectric.RuntimeEnvironment
import sun.misc.Unsafe

object Host {
    /** Sets up the host for a test; safe to call again. */
    fun install() {
        allowPatch()
        forgetFileProviderRoots()
        AndroidKeyStore.install()
        Printing.install(RuntimeEnvironment.getApplication())
        Downloads.install()
    }

    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe

    /** Adds "PATCH" to HttpURLConnection's private static list of methods (no --add-opens needed). */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    private fun allowPatch() {
        // Initialise the class first, or its static list is still null.
        val field = Class.forName(HttpURLConnection::class.java.name, true, null).getDeclaredField("methods")
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }

    /**
     * Each test gets a new data folder, but androidx's FileProvider keeps the roots it first resolved
     * for the whole run (on a phone the folder never moves), so they are dropped for each test.
     */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
