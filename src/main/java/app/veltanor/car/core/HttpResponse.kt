package app.veltanor.car.core

import kotlin.text.Charsets

class HttpResponse(
    val code: Int,
    /** Header keys as served; [header] matches them case-insensitively. */
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /**
     * When several keys differ only by case, the first in map iteration order wins.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    /**
     * Always decodes as UTF-8, whatever charset the headers declare.
     */
    fun text(): String = body.toString(Charsets.UTF_8)
}
