package com.zalroren.finance.api

import android.content.Context
import com.zalroren.finance.BuildConfig
import com.zalroren.finance.data.Session
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin wrapper around the backend (JSON in/out). Every call:
 *  - attaches the Bearer token from [Session];
 *  - on a 401, trades the refresh token for a new access token
 *    and retries once.
 *
 * Returned [JSONObject]s are the whole response; getData()/getList() return its `data` field.
 */
class Api(context: Context) {

    private val session = Session(context.applicationContext)
    // The JVM property api.base points a run or test at another backend.
    private val base = (System.getProperty("api.base") ?: BuildConfig.API_BASE).trimEnd('/')

    // ── public verbs ────────────────────────────────────────────────────────
    suspend fun get(path: String, query: Map<String, String> = emptyMap()): JSONObject =
        call("GET", path + queryString(query), null)

    suspend fun post(path: String, body: JSONObject? = null,
                     headers: Map<String, String> = emptyMap()): JSONObject =
        call("POST", path, body, headers)

    suspend fun patch(path: String, body: JSONObject?): JSONObject =
        call("PATCH", path, body)

    suspend fun delete(path: String): JSONObject = call("DELETE", path, null)

    /** Convenience: returns the `data` object of the response. */
    suspend fun getData(path: String, query: Map<String, String> = emptyMap()): JSONObject =
        get(path, query).optJSONObject("data") ?: JSONObject()

    /** Convenience: returns the `data` array of the response. */
    suspend fun getList(path: String, query: Map<String, String> = emptyMap()): JSONArray =
        get(path, query).optJSONArray("data") ?: JSONArray()

    // ── core ────────────────────────────────────────────────────────────────
    private suspend fun call(
        method: String, path: String, body: JSONObject?,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        // /api/auth/* must NOT trigger the refresh-retry path.
        val isAuthPath = path.startsWith("/api/auth/")
        var (code, json) = send(method, path, body, session.accessToken, headers)
        // Auth endpoints return their 401 as an ApiError without clearing the session or renewing.
        if (isAuthPath) return unwrap(code, json, signOutOn401 = false)
        // A 401 first tries one renewal and one resend; a second 401 on the resend reaches unwrap,
        // which clears the session and throws SignedOut.
        if (code == 401 && renew()) {
            val r = send(method, path, body, session.accessToken, headers)
            code = r.first; json = r.second
        } else if (code == 401) {
            session.clear(); throw SignedOut()
        }
        return unwrap(code, json)
    }

    /** Renew the access token. True if a new one was stored. */
    private suspend fun renew(): Boolean = renewLock.withLock {
        // Without a stored refresh token there is nothing to trade, so the caller signs out.
        val rt = session.refreshToken ?: return@withLock false
        val body = JSONObject().put("refresh_token", rt)
        // The refresh request is sent with no access token, and its path is outside /api/auth/, so
        // it never recurses into call.
        val (code, json) = send("POST", "/api/me/refresh", body, null)
        if (code !in 200..299) return@withLock false
        val data = json.optJSONObject("data") ?: return@withLock false
        // A reply without an access token renews nothing; one without a refresh token keeps the
        // old one, as a server that doesn't rotate them sends none.
        session.accessToken = data.optString("access_token").ifBlank { return@withLock false }
        session.refreshToken = data.optString("refresh_token").ifBlank { rt }
        return@withLock true
    }

    private fun unwrap(code: Int, json: JSONObject, signOutOn401: Boolean = true): JSONObject {
        // A 2xx body with "success": false is still treated as an error; a body without the field
        // counts as success.
        val ok = code in 200..299 && json.optBoolean("success", true)
        if (!ok) {
            if (code == 401 && signOutOn401) { session.clear(); throw SignedOut() }
            // A blank or missing message falls back to text naming the status, e.g. "Something
            // went wrong (error 500)".
            val msg = json.optString("message").ifBlank { "Something went wrong (error $code)" }
            throw ApiError(msg, code)
        }
        return json
    }

    private suspend fun send(
        method: String, path: String, body: JSONObject?, token: String?,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        val conn = try {
            (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                for ((k, v) in headers) setRequestProperty(k, v)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
        } catch (e: IOException) {
            // Failures while connecting or writing the body are reported as offline, before any
            // status is known.
            throw ApiError("No internet connection. Check your network and try again.")
        }
        try {
            val code = conn.responseCode
            // Error statuses put their body on errorStream, which can be null; both cases end as
            // an empty string.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A non-JSON or empty body becomes an empty object, so callers still get the status
            // code.
            code to (runCatching { JSONObject(text) }.getOrElse { JSONObject() })
        } catch (e: IOException) {
            throw ApiError("Couldn't reach Kestrel. Check your internet and try again.")
        } finally {
            conn.disconnect()
        }
    }

    private fun queryString(q: Map<String, String>): String {
        if (q.isEmpty()) return ""
        // Blank values drop their pair entirely; only values are URL-encoded, keys are used as
        // given.
        val enc = q.filterValues { it.isNotBlank() }.map { (k, v) ->
            "$k=" + URLEncoder.encode(v, "UTF-8")
        }
        // If every value was blank, no "?" is appended.
        return if (enc.isEmpty()) "" else "?" + enc.joinToString("&")
    }

    /** Multipart upload. Retries once after a token renewal. */
    suspend fun upload(path: String, field: String, bytes: ByteArray,
                       mime: String, filename: String): JSONObject {
        var (code, json) = uploadAttempt(path, field, filename, mime, bytes, session.accessToken)
        if (code == 401) {
            if (renew()) {
                val r = uploadAttempt(path, field, filename, mime, bytes, session.accessToken)
                code = r.first; json = r.second
            } else { session.clear(); throw SignedOut() }
        }
        return unwrap(code, json)
    }

    private suspend fun uploadAttempt(
        path: String, field: String, filename: String, mime: String,
        bytes: ByteArray, token: String?,
    ): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        // The boundary only needs to differ per request; nanoTime keeps it unlikely to appear
        // inside the file bytes.
        val boundary = "----kestrel" + System.nanoTime()
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Uploads get a longer read timeout than plain calls, since the server may take longer
            // to answer after a large body.
            connectTimeout = 15000; readTimeout = 60000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            conn.outputStream.use { out ->
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; " +
                    "filename=\"$filename\"\r\nContent-Type: $mime\r\n\r\n").toByteArray(Charsets.UTF_8))
                out.write(bytes)
                out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            // A failed body read still yields the status code with an empty object.
            code to (runCatching {
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                JSONObject(text ?: "")
            }.getOrElse { JSONObject() })
        } catch (e: IOException) {
            throw ApiError("Upload failed. Check your internet and try again.")
        } finally { conn.disconnect() }
    }

    /**
     * Fetch raw bytes from a backend path or an absolute URL. Returns null
     * on a non-2xx response or a network error.
     * Retries once after a token renewal.
     */
    suspend fun bytes(path: String): ByteArray? {
        // Unlike the JSON calls, a failed renewal here returns null and leaves the session intact.
        var (code, data) = bytesAttempt(path, session.accessToken)
        if (code == 401) {
            if (renew()) {
                val r = bytesAttempt(path, session.accessToken)
                code = r.first; data = r.second
            } else return null
        }
        return data
    }

    private suspend fun bytesAttempt(path: String, token: String?): Pair<Int, ByteArray?> =
        withContext(Dispatchers.IO) {
            val url = if (path.startsWith("http")) path else base + path
            val target = URL(url)
            val conn = (target.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
                // The bearer token is attached only when the target matches the backend's scheme,
                // host and port, so absolute URLs to other hosts get no credentials.
                if (token != null && isBackend(target)) setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                val code = conn.responseCode
                val data = if (code in 200..299) {
                    conn.inputStream.use { it.readBytes() }
                } else null
                code to data
            } catch (e: IOException) {
                // Network errors map to code 0, which never triggers renewal.
                0 to null
            } finally { conn.disconnect() }
        }

    /** True if [u] points at the backend (same scheme, host and port as [base]). */
    private fun isBackend(u: URL): Boolean {
        val b = URL(base)
        val uPort = if (u.port == -1) u.defaultPort else u.port
        val bPort = if (b.port == -1) b.defaultPort else b.port
        return u.protocol.equals(b.protocol, ignoreCase = true) &&
            u.host.equals(b.host, ignoreCase = true) && uPort == bPort
    }

    /**
     * The lock is in the companion so concurrent 401s across instances do not each spend the
     * refresh token.
     */
    companion object {
        // One renewal at a time, shared by every Api instance.
        private val renewLock = Mutex()
    }
}
