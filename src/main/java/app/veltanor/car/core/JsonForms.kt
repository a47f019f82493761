package app.veltanor.car.core

import org.json.JSONArray
import org.json.JSONObject

// Function forms of the null-safe JSON readers in Models.kt, for callers that pass the object first.

fun str(o: JSONObject, key: String): String? = o.str(key)
fun long(o: JSONObject, key: String): Long? = o.long(key)
fun dbl(o: JSONObject, key: String): Double? = o.dbl(key)
fun bool(o: JSONObject, key: String): Boolean? = o.bool(key)
fun obj(o: JSONObject, key: String): JSONObject? = o.obj(key)
fun arr(o: JSONObject, key: String): JSONArray? = o.arr(key)
fun objects(a: JSONArray): List<JSONObject> = a.objects()
fun strings(a: JSONArray): List<String> = a.strings()
fun l10n(o: JSONObject, key: String): Map<String, String> = o.l10n(key)
fun putNullable(o: JSONObject, key: String, value: Any?): JSONObject = o.putNullable(key, value)
