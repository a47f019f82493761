/*
 * Blocking HTTP call abstraction; transport failures surface as IOException.
 */
package app.veltanor.car.core

import java.io.IOException

interface HttpTransport {
    @Throws(IOException::class)
    fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse
}
