/*
 * Keeps the app's on-device state as JSON text files under root: prefs, the vehicle list,
 * per-vehicle event, log and record caches, named raw caches, public pages and photo paths keyed
 * by hash. Every load and save goes through read and write, which are synchronized on this
 * instance, so calls on one Store do not interleave file access. Loaders treat a missing or
 * unparseable file as empty, and prefs fall back to fresh defaults, which are saved at once. The
 * drop methods delete files to invalidate cached data, either for one vehicle or for the account.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.LogEntry
import app.veltanor.car.core.ProviderState
import app.veltanor.car.core.ServiceRecord
import app.veltanor.car.core.Vehicle
import app.veltanor.car.core.arr
import app.veltanor.car.core.long
import app.veltanor.car.core.obj
import app.veltanor.car.core.objects
import app.veltanor.car.core.putNullable

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/** On-device cache: small JSON files, photos by content hash. */
class Store(private val root: File, private val defaultServerUrl: String) {

    /**
     * Only the path is defined here; init creates root but not this directory.
     */
    val catalogDir: File = File(root, "catalog")

    init { root.mkdirs() }

    /**
     * Holds the instance lock for the whole temp-write-and-rename, so a concurrent read on this
     * Store never sees a half-written target.
     */
    @Synchronized
    private fun write(name: String, json: String) {
        val f = File(root, name)
        // Names may hold a subdirectory such as "events/<id>.json", so the parent must exist
        // before writing.
        f.parentFile?.mkdirs()
        // The temp file sits in the same directory as the target, so the rename stays within one
        // directory.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(json)
        // Write to a temp file and rename it over the target; if the rename
        // fails, write the target directly instead.
        if (!tmp.renameTo(f)) {
            f.writeText(json)
            tmp.delete()
        }
    }

    @Synchronized
    private fun read(name: String): String? {
        // A missing path, or a directory at that path, yields null, and so does any error while
        // reading.
        val f = File(root, name).takeIf { it.isFile } ?: return null
        return runCatching { f.readText() }.getOrNull()
    }

    // -- Prefs ----------------------------------------------------------

    fun loadPrefs(): Prefs =
        read("prefs.json")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.let { runCatching { Prefs.parse(it, defaultServerUrl) }.getOrNull() }
            ?: Prefs.fresh(defaultServerUrl).also { savePrefs(it) }

    /**
     * Overwrites prefs.json whole, and loadPrefs also calls it to store defaults the first time.
     */
    fun savePrefs(p: Prefs) = write("prefs.json", p.toJson().toString())

    // -- Vehicles -------------------------------------------------------

    fun loadVehicles(): List<Vehicle> =
        read("vehicles.json")
            ?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?.let { runCatching { objects(it).mapNotNull { o -> Vehicle.parse(o) } }.getOrNull() }
            ?: emptyList()

    /**
     * Stores each vehicle in its local JSON form; loadVehicles reads them back with Vehicle.parse
     * and skips any that return null.
     */
    fun saveVehicles(list: List<Vehicle>) =
        write("vehicles.json", JSONArray(list.map { it.toLocalJson() }).toString())

    // -- Events ---------------------------------------------------------

    fun loadEvents(vehicleId: String): EventCache {
        // A missing file or bad JSON returns an empty cache with cursor 0 and no provider.
        val o = read("events/$vehicleId.json")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return EventCache(emptyList(), 0L, null)
        // Events for which CarEvent.parse returns null are dropped, so the cache can come back
        // shorter than the file.
        val events = arr(o, "events")?.let { objects(it) }
            ?.mapNotNull { CarEvent.parse(it) } ?: emptyList()
        // A missing cursor becomes 0, the same value used when there is no file at all.
        val cursor = long(o, "cursor") ?: 0L
        val provider = ProviderState.parse(obj(o, "provider"))
        return EventCache(events, cursor, provider)
    }

    fun saveEvents(vehicleId: String, c: EventCache) {
        // The provider key is set through putNullable, which receives null when the cache has no
        // provider.
        val o = putNullable(JSONObject().put("cursor", c.cursor), "provider", c.provider?.toJson())
            .put("events", JSONArray(c.events.map { it.toJson() }))
        write("events/$vehicleId.json", o.toString())
    }

    // -- Log ------------------------------------------------------------

    fun loadLog(vehicleId: String): LogCache {
        // Same fallback as events: a missing file or bad JSON gives no entries and cursor 0.
        val o = read("log/$vehicleId.json")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return LogCache(emptyList(), 0L)
        // The vehicleId is passed to each parse, and entries that parse to null are skipped.
        val entries = arr(o, "entries")?.let { objects(it) }
            ?.mapNotNull { LogEntry.parse(it, vehicleId) } ?: emptyList()
        return LogCache(entries, long(o, "cursor") ?: 0L)
    }

    fun saveLog(vehicleId: String, c: LogCache) {
        // Entries are written with toLocalJson, the form that loadLog reads back.
        val o = JSONObject()
            .put("cursor", c.cursor)
            .put("entries", JSONArray(c.entries.map { it.toLocalJson() }))
        write("log/$vehicleId.json", o.toString())
    }

    // -- Records --------------------------------------------------------

    fun loadRecords(vehicleId: String): RecordCache {
        // A missing file or bad JSON gives an empty record cache with cursor 0.
        val o = read("records/$vehicleId.json")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return RecordCache(emptyList(), 0L)
        // Records for which ServiceRecord.parse returns null are left out of the cache.
        val records = arr(o, "records")?.let { objects(it) }
            ?.mapNotNull { ServiceRecord.parse(it, vehicleId) } ?: emptyList()
        return RecordCache(records, long(o, "cursor") ?: 0L)
    }

    fun saveRecords(vehicleId: String, c: RecordCache) {
        // Cursor and records are stored together, so both are replaced in a single write.
        val o = JSONObject()
            .put("cursor", c.cursor)
            .put("records", JSONArray(c.records.map { it.toLocalJson() }))
        write("records/$vehicleId.json", o.toString())
    }

    // -- Photos (content-addressed) -------------------------------------

    fun photoFile(sha: String): File = File(root, "photos/$sha")

    // -- Public pages ---------------------------------------------------

    fun savePublic(name: String, text: String) = write("public/$name", text)

    /**
     * Returns null when no page by that name has been saved.
     */
    fun loadPublic(name: String): String? = read("public/$name")

    // -- Raw caches -----------------------------------------------------

    fun saveRaw(name: String, json: String) = write("cache/$name.json", json)

    /**
     * Returns the raw text unparsed, or null when the file is absent or unreadable; callers parse
     * it themselves.
     */
    fun loadRaw(name: String): String? = read("cache/$name.json")

    // -- Invalidation ---------------------------------------------------

    @Synchronized
    fun dropRaw(name: String) {
        // Deleting a file that does not exist just returns false, so dropping an absent cache does
        // nothing.
        File(root, "cache/$name.json").delete()
    }

    @Synchronized
    fun dropVehicleData(vehicleId: String) {
        // Removes this vehicle's event, log and record files plus its named raw caches;
        // vehicles.json, prefs and photos stay.
        File(root, "events/$vehicleId.json").delete()
        File(root, "log/$vehicleId.json").delete()
        File(root, "records/$vehicleId.json").delete()
        File(root, "cache/reminders-$vehicleId.json").delete()
        File(root, "cache/battery-$vehicleId.json").delete()
        File(root, "cache/outlook-$vehicleId.json").delete()
        File(root, "cache/entries-$vehicleId.json").delete()
        File(root, "cache/workqueue-$vehicleId.json").delete()
        File(root, "cache/documents-$vehicleId.json").delete()
        File(root, "cache/expenses-$vehicleId.json").delete()
        // Each vehicle has three head-unit caches, for state, outbox and ids, and all of them are
        // deleted.
        for (k in listOf("state", "outbox", "ids")) File(root, "cache/headunit-$k-$vehicleId.json").delete()
    }

    @Synchronized
    fun dropAccountCaches() {
        // Removes every raw cache and photo, but leaves prefs, vehicles, per-vehicle event, log
        // and record files, and public pages.
        File(root, "cache").deleteRecursively()
        File(root, "photos").deleteRecursively()
    }
}
