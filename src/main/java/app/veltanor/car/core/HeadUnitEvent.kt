package app.veltanor.car.core

import org.json.JSONException
import org.json.JSONObject

/**
 * One head-unit event: a canonical [eventKey] plus its optional details and, for
 * `type = "reading"`, the measured readings. [emulator] is local-only (see
 * [toLocalJson]/[Companion.parseLocal]) and never written by [toJson].
 */
data class HeadUnitEvent(

    val eventKey: String,

    val type: String,

    val signal: String? = null,

    /** Fault-code label. */
    val code: String? = null,

    val codeStatus: String? = null,

    /** Raw OCR snippet around the fault code. */
    val rawText: String? = null,

    /** The eventKey of the event this one clears. */
    val clearedEventKey: String? = null,

    /** Measurement time. */
    val measuredAt: String,

    /** Measured fuel percentage — serialized only for `type = "reading"`. */
    val fuelPercent: Double? = null,

    val socPercent: Double? = null,

    /** Range in kilometers. */
    val rangeKm: Double? = null,

    /** Odometer in kilometers. */
    val odometerKm: Double? = null,

    /** Emulator render. Local-only: written by [toLocalJson], never by [toJson]. */
    val emulator: Boolean = false,
) {
    /** Wire shape; [emulator] is deliberately absent. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // The three required keys are always written, and optional keys are left out when null
        // rather than written as JSON null.
        val json = JSONObject()
            .put("eventKey", eventKey)
            .put("type", type)
            .put("measuredAt", measuredAt)
        signal?.let { json.put("signal", it) }
        code?.let { json.put("code", it) }
        codeStatus?.let { json.put("codeStatus", it) }
        rawText?.let { json.put("rawText", it) }
        clearedEventKey?.let { json.put("clearedEventKey", it) }
        // A reading always gets a readings object, even an empty one. Other types drop the four
        // reading values, so they do not survive toJson and parseLocal.
        if (type == "reading") {
            val readings = JSONObject()
            fuelPercent?.let { readings.put("fuelPercent", it) }
            socPercent?.let { readings.put("socPercent", it) }
            rangeKm?.let { readings.put("rangeKm", it) }
            odometerKm?.let { readings.put("odometerKm", it) }
            json.put("readings", readings)
        }
        return json
    }

    /** [toJson] plus the local-only [emulator] flag. */
    fun toLocalJson(): JSONObject = toJson().put("emulator", emulator)

    /**
     * A missing emulator key parses as false, so JSON from toJson reads back as a non-emulator
     * event.
     */
    companion object {
        /** Inverse of [toLocalJson]; null if eventKey, type or measuredAt is missing. */
        fun parseLocal(o: JSONObject): HeadUnitEvent? {
            // A missing readings object leaves all four readings null.
            val readings = o.obj("readings")
            // Each return null exits parseLocal, so no event is built without its required fields.
            return HeadUnitEvent(
                eventKey = o.str("eventKey") ?: return null,
                type = o.str("type") ?: return null,
                signal = o.str("signal"),
                code = o.str("code"),
                codeStatus = o.str("codeStatus"),
                rawText = o.str("rawText"),
                clearedEventKey = o.str("clearedEventKey"),
                measuredAt = o.str("measuredAt") ?: return null,
                fuelPercent = readings?.dbl("fuelPercent"),
                socPercent = readings?.dbl("socPercent"),
                rangeKm = readings?.dbl("rangeKm"),
                odometerKm = readings?.dbl("odometerKm"),
                emulator = o.bool("emulator") ?: false,
            )
        }
    }
}
