/*
 * Polls a relay's /walkie/near endpoint and turns its JSON into a Near. ask sends a GET built with
 * headers and five-second timeouts, and passes only a 200 body to parse. Any other status, or an
 * I/O or runtime failure, yields null. parse normalises each well-formed entry into a Spot and
 * skips the rest.
 */
package app.veltanor.walkie

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Everything a poll returns. */
data class Near(
    val shown: Boolean,
    val spots: List<Spot>,
    val hidden: Int,
) {
    companion object {
        /** Most code points a car name keeps. */
        const val CAR_LENGTH = 40

        /** Largest distance a spot carries. */
        const val REACH = 500

        /**
         * Accepts one to sixteen hex digits; key then normalises the accepted form.
         */
        private val SESSION = Regex("^[0-9a-fA-F]{1,16}$")

        /** Lowercases a session and strips its leading zeros. */
        fun key(session: String): String =
            session.lowercase().trimStart('0').ifEmpty { "0" }

        /** Removes control characters, trims and cuts to [CAR_LENGTH]. Keeps case. */
        private fun clean(said: String): String {
            val stripped = buildString {
                for (c in said) {
                    if (!c.isISOControl()) append(c)
                }
            }.trim()
            // Cuts by code points so a surrogate pair is never split; for example, 50 code points
            // keep the first 40, and 12 keep all 12.
            return stripped.substring(
                0, stripped.offsetByCodePoints(0, minOf(CAR_LENGTH, stripped.codePointCount(0, stripped.length)))
            )
        }

        /**
         * Clips the trimmed name to CAR_LENGTH code points, then URL-encodes it as UTF-8 with
         * spaces as %20 rather than +; unlike clean, it keeps control characters.
         */
        fun carHeader(car: String): String {
            val clipped = car.trim().substring(
                0, car.trim().offsetByCodePoints(0, minOf(CAR_LENGTH, car.trim().codePointCount(0, car.trim().length)))
            )
            return URLEncoder.encode(clipped, "UTF-8").replace("+", "%20")
        }

        /** parse /walkie/near leniently. One bad entry is passed over, not thrown. */
        fun parse(raw: String): Near? {
            val root = try {
                JSONObject(raw)
            } catch (_: Exception) {
                return null
            }
            val seen = mutableListOf<Spot>()
            val entries = root.optJSONArray("near") ?: JSONArray()
            for (i in 0 until entries.length()) {
                val each = entries.optJSONObject(i) ?: continue
                // Values of the wrong type, such as a numeric id or a string m, skip the entry
                // through the safe casts.
                val session = each.opt("id") as? String ?: continue
                val meters = each.opt("m") as? Number ?: continue
                val bearing = each.opt("b") as? Number ?: continue
                // Ids are stored through key, so 00AB and ab name the same session.
                if (!SESSION.matches(session)) continue
                // Distance is clamped to 0..REACH and bearing is wrapped into 0..359; for example,
                // b of -90 gives ((-90 % 360) + 360) % 360 = 270, and 725 gives 5. A JSON null car
                // becomes an empty name rather than optString's text null.
                seen.add(
                    Spot(
                        key(session),
                        meters.toInt().coerceIn(0, REACH),
                        ((bearing.toInt() % 360) + 360) % 360,
                        clean(
                            if (each.isNull("car")) "" else each.optString("car")
                        ),
                    )
                )
            }
            // A missing shown defaults to false, and a missing or negative hidden count becomes 0.
            return Near(
                shown = root.optBoolean("shown", false),
                spots = seen,
                hidden = maxOf(0, root.optInt("hidden", 0)),
            )
        }

        /** The headers a poll carries.*/
        fun headers(
            ticket: String,
            channel: String,
            session: String,
            show: Boolean,
            car: String,
        ): Map<String, String> = linkedMapOf(
            "Authorization" to "Bearer $ticket",
            "X-Walkie-Channel" to channel,
            "X-Walkie-Session" to session,
            "X-Walkie-Show" to (if (show) "1" else "0"),
            "X-Walkie-Car" to (if (show) carHeader(car) else ""),
        )
        
        /** Ask the relay. Null when it could not be asked or answered badly.*/
        fun ask(
            relay: String,
            ticket: String,
            channel: String,
            session: String,
            show: Boolean,
            car: String,
        ): Near? {
            return try {
                // Trailing slashes are trimmed so the path is joined with exactly one slash.
                val con = URL(relay.trimEnd('/') + "/walkie/near")
                    .openConnection() as HttpURLConnection
                try {
                    con.requestMethod = "GET"
                    con.connectTimeout = 5000
                    con.readTimeout = 5000
                    for ((k, v) in headers(ticket, channel, session, show, car)) {
                        con.setRequestProperty(k, v)
                    }
                    if (con.responseCode != 200) null
                    else parse(con.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                } finally {
                    con.disconnect()
                }
            } catch (_: IOException) {
                null
            } catch (_: RuntimeException) {
                null
            }
        }
    }
}
