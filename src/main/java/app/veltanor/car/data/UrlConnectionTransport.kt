/*
 * Sends one HTTP request per call over HttpURLConnection and returns its status, headers and body
 * as an HttpResponse. Each call opens its own connection, applies the optional socket factory,
 * method, timeouts and headers, writes any body, then reads the status before the matching stream.
 * The finally block disconnects even when writing or reading throws.
 */
package app.veltanor.car.data

import app.veltanor.car.core.HttpResponse
import app.veltanor.car.core.HttpTransport
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/** The app's HTTP transport over HttpURLConnection; [tls] replaces the socket factory when set. */
class UrlConnectionTransport(private val tls: SSLSocketFactory?) : HttpTransport {
    @Throws(IOException::class)
    override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            if (c is HttpsURLConnection && tls != null) c.sslSocketFactory = tls
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            c.useCaches = false
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                // A caller's own Content-Type, matched case-insensitively, is kept; only a body
                // sent without one is labelled as UTF-8 JSON.
                if (headers.keys.none { it.equals("Content-Type", true) }) {
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                c.doOutput = true
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            // Error statuses carry their body on the error stream; a 304 or 204 has none.
            val stream = if (code >= 400) c.errorStream else runCatching { c.inputStream }.getOrNull()
            // A missing stream gives an empty body, never null.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            // The status line sits under a null key and is dropped; a header sent twice becomes
            // one comma-joined value.
            val out = c.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
            return HttpResponse(code, out, bytes)
        } finally {
            c.disconnect()
        }
    }
}
