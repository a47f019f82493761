package app.veltanor.car.data

import org.json.JSONObject

/**
 * An error response from the backend, carrying the HTTP [status], the error [code],
 * and the response [body] when there is one. Without a message, the code is the message.
 */
class ApiException(
    val status: Int,
    val code: String,
    message: String?,
    val body: JSONObject? = null,
) : Exception(message ?: code)
