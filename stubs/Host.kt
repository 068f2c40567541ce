// Stands in for parts of the phone that Robolectric's host JVM lacks: Android's HTTP stack accepts
// PATCH (the JDK's HttpURLConnection, used in its place, refuses it), and the Android Keystore.
package stubs

import java.net.HttpURLConnection
import sun.misc.Unsafe

object Host {
    /** Sets up the host for a test; safe to call again. */
    fun install() {
        allowPatch()
        AndroidKeyStore.install()
    }

    /** Adds "PATCH" to HttpURLConnection's private static list of methods (no --add-opens needed). */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    private fun allowPatch() {
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        // Initialise the class first, or its static list is still null.
        val field = Class.forName(HttpURLConnection::class.java.name, true, null).getDeclaredField("methods")
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }
}
