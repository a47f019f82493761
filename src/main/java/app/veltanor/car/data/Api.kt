/*
 * Wraps the server's /api/v1 HTTP endpoints and turns their JSON answers into core model objects.
 * Most methods go through call, which builds the full URL from base, attaches headers, sends any
 * body as JSON text, and throws an ApiException built by failure for any non-2xx status.
 * publicGet, aiPack, bannerTap and vehiclePhoto send their requests directly instead, so they can
 * see 304 answers, response headers or raw bytes. Device registration, email login and pairing
 * status all build a Session through the shared session parser. The instance holds no mutable
 * state, so the token stays fixed for its lifetime.
 */
package app.veltanor.car.data

import app.veltanor.car.core.AssistantAnswer
import app.veltanor.car.core.CarDocument
import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.Expense
import app.veltanor.car.core.Explanation
import app.veltanor.car.core.HeadUnitEvent
import app.veltanor.car.core.HttpResponse
import app.veltanor.car.core.HttpTransport
import app.veltanor.car.core.InboxItem
import app.veltanor.car.core.LiveReading
import app.veltanor.car.core.LogEntry
import app.veltanor.car.core.LookupResult
import app.veltanor.car.core.ProviderState
import app.veltanor.car.core.ServiceRecord
import app.veltanor.car.core.Suggestion
import app.veltanor.car.core.Vehicle
import app.veltanor.car.core.WebHandoff
import app.veltanor.car.core.arr
import app.veltanor.car.core.long
import app.veltanor.car.core.obj
import app.veltanor.car.core.objects
import app.veltanor.car.core.putNullable
import app.veltanor.car.core.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * The v1 client surface the car uses: health, public reads, device registration and auth, pairing, vehicles,
 * events, the head-unit event batch, code lookup, service logging, records, the raw reads, the AI pack,
 * the assistant, push tokens and the notification inbox, documents, expenses and the simulator.
 */
class Api(
    private val http: HttpTransport,
    private val serverUrl: String,
    /** The Bearer token sent with authenticated requests, if any. */
    val token: String?,
    private val language: String,
    private val clientHeader: String
) {
    /**
     * Recomputed on every access and strips all trailing slashes, so a serverUrl of "srv//" yields
     * "srv/api/v1" rather than a doubled slash.
     */
    private val base get() = serverUrl.trimEnd('/') + "/api/v1"

    /**
     * Authorization is added only when auth is requested and a token exists, so with a null token
     * every request goes out unauthenticated even if auth is true.
     */
    fun headers(auth: Boolean = true): Map<String, String> = buildMap {
        put("Accept", "application/json")
        put("Accept-Language", language)
        put("X-VeltaNor-Client", clientHeader)
        if (auth && token != null) put("Authorization", "Bearer $token")
    }

    /**
     * The body is serialised as UTF-8 JSON text, and no body is sent when it is null.
     */
    private fun call(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        val res = http.request(method, base + path, headers(auth), body?.toString()?.toByteArray())
        // Any status outside 200..299 is thrown here, so callers only ever parse successful
        // answers.
        if (res.code !in 200..299) throw failure(res)
        val text = res.text()
        // A blank 2xx body becomes an empty object, which lets DELETE and logout calls with no
        // content succeed.
        if (text.isBlank()) return JSONObject()
        // A 2xx answer that is not valid JSON is reported as server_error but keeps the original
        // 2xx status.
        return runCatching { JSONObject(text) }.getOrElse {
            throw ApiException(res.code, "server_error", null)
        }
    }

    /**
     * Prefers the server's error.code and falls back to a code derived from the status. For
     * example, a 429 with no JSON body gives rate_limited, and a 500 or 418 gives server_error.
     */
    private fun failure(res: HttpResponse): ApiException {
        // The body stays null when the error text is not JSON, so message and body are then null
        // as well.
        val body = runCatching { JSONObject(res.text()) }.getOrNull()
        val err = body?.obj("error")
        return ApiException(
            status = res.code,
            code = err?.str("code") ?: when (res.code) {
                401 -> "unauthenticated"; 402 -> "plan_required"; 409 -> "duplicate"
                403 -> "forbidden"; 422 -> "validation_failed"; 429 -> "rate_limited"
                404 -> "not_found"; else -> "server_error"
            },
            message = err?.str("message"),
            body = body
        )
    }

    // Health

    fun health(): JSONObject = call("GET", "/health", auth = false)

    // Public reads + banner taps

    /** Unauthenticated GET with If-None-Match. null = 304. */
    fun publicGet(path: String, etag: String? = null): Pair<String, String?>? {
        // The headers are copied into a mutable map so that If-None-Match can be added, and an
        // empty etag is treated the same as none.
        val h = HashMap(headers(auth = false))
        if (!etag.isNullOrEmpty()) h["If-None-Match"] = etag
        val res = http.request("GET", base + path, h, null)
        // A 304 means the caller's cached copy is still current, which is why null is returned
        // instead of text.
        if (res.code == 304) return null
        // This path skips failure, so only 404 is told apart and the server's error message is not
        // read.
        if (res.code !in 200..299) throw ApiException(res.code, if (res.code == 404) "not_found" else "server_error", null)
        return Pair(res.text(), res.header("ETag"))
    }

    fun bannerTap(id: Int) {
        // The response is not inspected, so a failed tap is never reported.
        http.request("POST", base + "/banners/$id/tap", headers(auth = false), null)
    }

    // Device binding and auth

    private fun session(j: JSONObject): Session {
        // When user is absent, the session is treated as a guest with null id, email and name.
        val user = j.obj("user")
        // getString throws a JSONException rather than an ApiException if token is missing.
        return Session(
            token = j.getString("token"),
            userId = user?.str("id"),
            isGuest = user?.optBoolean("isGuest", true) ?: true,
            email = user?.str("email"),
            name = user?.str("name"),
            deviceNew = j.optBoolean("deviceNew", false)
        )
    }

    /**
     * This is sent without auth, and locale carries the same language as the Accept-Language
     * header.
     */
    fun registerDevice(deviceId: String, deviceSecret: String, appVersion: String, platform: String = "car_aaos"): Session =
        session(call("POST", "/devices/register", JSONObject()
            .put("deviceId", deviceId).put("deviceSecret", deviceSecret)
            .put("platform", platform).put("appVersion", appVersion).put("locale", language),
            auth = false))

    fun authRegister(email: String, password: String, name: String?): Session =
        session(call("POST", "/auth/register", JSONObject().put("email", email).put("password", password).putNullable("name", name)))

    fun authLogin(email: String, password: String): Session =
        session(call("POST", "/auth/login", JSONObject().put("email", email).put("password", password)))

    fun logout() {
        call("POST", "/auth/logout")
    }

    fun pairingStart(): PairingStart {
        // id, code, secret and url are required and throw if missing, while expiresAt may be null.
        // The id and secret are the inputs pairingStatus later expects.
        val j = call("POST", "/pairing", JSONObject())
        return PairingStart(j.getString("id"), j.getString("code"), j.getString("secret"),
            j.getString("url"), j.str("expiresAt"))
    }

    fun pairingStatus(id: String, secret: String): PairingStatus {
        // This is unauthenticated, so the secret from pairingStart is what the request carries to
        // identify the pairing.
        val j = call("POST", "/pairing/$id/status", JSONObject().put("secret", secret), auth = false)
        // A missing state reads as pending, and a session is parsed only when the answer includes
        // one.
        val state = j.optString("state", "pending")
        return PairingStatus(state, if (j.has("session")) session(j.getJSONObject("session")) else null)
    }

    // Vehicles

    fun vehicles(): List<Vehicle> =
        call("GET", "/vehicles").arr("data")?.objects()?.mapNotNull { Vehicle.parse(it) } ?: emptyList()

    /**
     * If the answer does not parse as a Vehicle, the local copy is returned with dirty cleared, as
     * if the server accepted it unchanged.
     */
    fun putVehicle(v: Vehicle): Vehicle =
        Vehicle.parse(call("PUT", "/vehicles/${v.id}", v.toRequestJson())) ?: v.copy(dirty = false)

    fun deleteVehicle(id: String) {
        call("DELETE", "/vehicles/$id")
    }

    // Events — the incremental read after a cursor

    fun events(vehicleId: String, after: Long, limit: Int = 50): EventsPage {
        // The cursor returned here is the value to pass as after on the next call. Events that
        // fail to parse are dropped silently.
        val j = call("GET", "/vehicles/$vehicleId/events?after=$after&limit=$limit")
        return EventsPage(
            events = j.arr("data")?.objects()?.mapNotNull { CarEvent.parse(it) } ?: emptyList(),
            cursor = j.long("cursor"),
            provider = ProviderState.parse(j.obj("provider"))
        )
    }

    // Head-unit telemetry batch; the answer pairs each stored event with its event key

    fun headUnitEvents(vehicleId: String, emulator: Boolean, events: List<HeadUnitEvent>): HeadUnitAck {
        // environment distinguishes emulator runs from a real vehicle.
        val j = call("POST", "/vehicles/$vehicleId/head-unit/events", JSONObject()
            .put("environment", if (emulator) "emulator" else "vehicle")
            .put("events", JSONArray(events.map { it.toJson() })))
        // An event is kept only if it parses and carries an eventKey, so each pair is (eventKey,
        // event).
        return HeadUnitAck(
            events = j.arr("events")?.objects()?.mapNotNull { e ->
                CarEvent.parse(e)?.let { e.str("eventKey")?.to(it) }
            } ?: emptyList(),
            provider = ProviderState.parse(j.obj("provider"))
        )
    }

    // Code lookup

    fun explain(
        code: String,
        kind: String?,
        vehicleId: String?,
        variantId: String?,
        ecu: String?
    ): LookupResult {
        val j = call("POST", "/codes/explain", JSONObject().put("code", code)
            .putNullable("kind", kind).putNullable("vehicleId", vehicleId)
            .putNullable("variantId", variantId).putNullable("ecu", ecu))
        // Only result falls back to no_reference. normalizedCode and baseCode fall back to the
        // code as typed, and a suggestion exists only when correctedCode is present, with its
        // reason defaulting to o_zero_confusion.
        val s = j.obj("suggestion")
        return LookupResult(
            result = j.str("result") ?: "no_reference",
            normalizedCode = j.str("normalizedCode") ?: code,
            baseCode = j.str("baseCode") ?: code,
            suffix = j.str("suffix"),
            needsField = j.str("needsField"),
            suggestion = s?.str("correctedCode")?.let { Suggestion(it, s.str("reason") ?: "o_zero_confusion") },
            explanation = Explanation.parse(j.obj("explanation")),
            offline = false
        )
    }

    // Manual service logging

    fun log(vehicleId: String, after: Long): LogPage {
        // vehicleId is passed to the parser so entries are tied to the requested vehicle.
        val j = call("GET", "/vehicles/$vehicleId/log?after=$after")
        return LogPage(j.arr("data")?.objects()?.mapNotNull { LogEntry.parse(it, vehicleId) } ?: emptyList(), j.long("cursor"))
    }

    /**
     * Unlike putVehicle, this returns null when the answer does not parse.
     */
    fun putLog(e: LogEntry): LogEntry? =
        LogEntry.parse(call("PUT", "/vehicles/${e.vehicleId}/log/${e.id}", e.toRequestJson()), e.vehicleId)

    fun deleteLog(vehicleId: String, entryId: String) {
        call("DELETE", "/vehicles/$vehicleId/log/$entryId")
    }

    fun records(vehicleId: String, after: Long): RecordPage {
        val j = call("GET", "/vehicles/$vehicleId/records?after=$after")
        return RecordPage(
            j.arr("data")?.objects()?.mapNotNull { ServiceRecord.parse(it, vehicleId) } ?: emptyList(), j.long("cursor"))
    }

    fun putRecord(r: ServiceRecord): ServiceRecord? =
        ServiceRecord.parse(call("PUT", "/vehicles/${r.vehicleId}/records/${r.id}", r.toRequestJson()), r.vehicleId)

    fun deleteRecord(vehicleId: String, recordId: String) {
        call("DELETE", "/vehicles/$vehicleId/records/$recordId")
    }

    // Raw reads, returned as JSON text

    /** Raw reminders JSON. */
    fun remindersRaw(vehicleId: String): String = call("GET", "/vehicles/$vehicleId/reminders").toString()

    fun outlookRaw(vehicleId: String): String = call("GET", "/vehicles/$vehicleId/outlook").toString()

    fun batteryRaw(vehicleId: String): String = call("GET", "/vehicles/$vehicleId/battery").toString()

    /** The walkie relay URL (the server URL if absent) and its ticket (empty if absent). */
    fun walkieTicket(): Pair<String, String> {
        // With no relay the server URL is used, and with no ticket an empty string is returned.
        val j = call("POST", "/walkie/ticket", JSONObject())
        return Pair(j.str("relay") ?: serverUrl, j.str("ticket") ?: "")
    }

    fun entitlementsRaw(): String = call("GET", "/me/entitlements").toString()

    /** Raw owner themes JSON. */
    fun ownerThemesRaw(): String = call("GET", "/me/themes").toString()

    // AI pack

    /** Returns the pack JSON plus its ETag (If-None-Match; null on 304). */
    fun aiPack(etag: String?): Pair<String, String?>? {
        // This works like publicGet but is authenticated, and non-2xx answers go through failure
        // so error codes are kept.
        val h = HashMap(headers())
        if (!etag.isNullOrEmpty()) h["If-None-Match"] = etag
        val res = http.request("GET", "$base/ai/pack", h, null)
        if (res.code == 304) return null
        if (res.code !in 200..299) throw failure(res)
        return Pair(res.text(), res.header("ETag"))
    }

    // Vehicle assistant

    fun assistant(vehicleId: String, question: String): AssistantAnswer =
        AssistantAnswer.parse(call("POST", "/vehicles/$vehicleId/assistant", JSONObject().put("question", question)))

    // Push token, registered as the `fcm` kind

    fun putPush(address: String) {
        // The token is always registered with offers set to false.
        call("PUT", "/me/push", JSONObject().put("kind", "fcm").put("token", address).put("offers", false))
    }

    fun deletePush() {
        // An empty JSON object is sent as the DELETE body.
        call("DELETE", "/me/push", JSONObject())
    }

    // Push open tracking + the notification inbox

    /** Reports that the push with this id was opened. */
    fun pushOpened(id: Long) {
        call("POST", "/me/push/opened", JSONObject().put("id", id))
    }

    fun notifications(): List<InboxItem> {
        // A missing data array yields an empty inbox instead of an error.
        val data = call("GET", "/me/notifications").optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).mapNotNull { i ->
            val n = data.optJSONObject(i) ?: return@mapNotNull null
            InboxItem(
                id = n.optLong("id"),
                type = n.str("type") ?: "",
                locale = n.str("locale") ?: "en",
                title = n.str("title") ?: return@mapNotNull null,
                body = n.str("body") ?: "",
                createdAt = n.str("createdAt")
            )
        }
    }

    // Documents, expenses, live readings, entries, the vehicle photo and the web handoff

    fun documents(vehicleId: String): List<CarDocument> =
        call("GET", "/vehicles/$vehicleId/documents").arr("data")?.objects()?.mapNotNull { CarDocument.parse(it) } ?: emptyList()

    fun putDocument(d: CarDocument): CarDocument? =
        CarDocument.parse(call("PUT", "/vehicles/${d.vehicleId}/documents/${d.id}", d.toRequestJson()))

    fun deleteDocument(d: CarDocument) {
        call("DELETE", "/vehicles/${d.vehicleId}/documents/${d.id}")
    }

    fun expenses(vehicleId: String): List<Expense> =
        call("GET", "/vehicles/$vehicleId/expenses").arr("data")?.objects()?.mapNotNull { Expense.parse(it) } ?: emptyList()

    fun live(vehicleId: String): LiveReading? =
        LiveReading.parse(call("GET", "/vehicles/$vehicleId/live"))

    /** Raw entries rows as a JSON array (empty when the server sends none). */
    fun entriesRaw(vehicleId: String): String =
        (call("GET", "/vehicles/$vehicleId/entries").arr("data") ?: JSONArray()).toString()

    /** Writes a work item as an entry of kind "workitem". */
    fun putWorkItem(vehicleId: String, id: String, data: JSONObject) {
        // The caller's data is wrapped under data, with kind fixed to workitem.
        call("PUT", "/vehicles/$vehicleId/entries/$id",
            JSONObject().put("kind", "workitem").put("data", data))
    }

    fun putExpense(e: Expense): Expense? =
        Expense.parse(call("PUT", "/vehicles/${e.vehicleId}/expenses/${e.id}", e.toRequestJson()))

    /** The vehicle's photo bytes; throws [ApiException] unless the server answers 200. */
    fun vehiclePhoto(vehicleId: String): ByteArray {
        // Adding the Accept pair replaces application/json in the map, so any content type is
        // accepted.
        val res = http.request("GET", "$base/vehicles/$vehicleId/photo", headers() + ("Accept" to "*/*"), null)
        // Only 200 counts as success here, so even another 2xx such as 204 throws.
        if (res.code != 200) throw ApiException(res.code, if (res.code == 404) "not_found" else "server_error", null)
        return res.body
    }

    /** The web handoff URL and its expiry. */
    fun webHandoff(): WebHandoff {
        // url is required and throws if missing, while expiresAt may be null.
        val j = call("POST", "/me/web-handoff", JSONObject())
        return WebHandoff(j.getString("url"), j.str("expiresAt"))
    }

    // Simulator: the server generates the events for the given scenario and returns them.
    fun simTrigger(vehicleId: String, scenario: String): List<CarEvent> =
        call("POST", "/sim/vehicles/$vehicleId/trigger", JSONObject().put("scenario", scenario).put("seed", JSONObject.NULL))
            .arr("events")?.objects()?.mapNotNull { CarEvent.parse(it) } ?: emptyList()
}
