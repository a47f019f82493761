package app.veltanor.car.data

import app.veltanor.car.core.AiPack
import app.veltanor.car.core.AppControl
import app.veltanor.car.core.AssistantAnswer
import app.veltanor.car.core.BannerAd
import app.veltanor.car.core.Battery
import app.veltanor.car.core.CarDocument
import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.Catalog
import app.veltanor.car.core.CatalogSync
import app.veltanor.car.core.CatalogSyncResult
import app.veltanor.car.core.CodeLookup
import app.veltanor.car.core.Directory
import app.veltanor.car.core.Entitlements
import app.veltanor.car.core.Expense
import app.veltanor.car.core.FileCatalogStorage
import app.veltanor.car.core.HeadUnitOutbox
import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.HttpTransport
import app.veltanor.car.core.InboxItem
import app.veltanor.car.core.LiveReading
import app.veltanor.car.core.LocaleResolver
import app.veltanor.car.core.LogEntry
import app.veltanor.car.core.LookupResult
import app.veltanor.car.core.Manifest
import app.veltanor.car.core.OwnerThemes
import app.veltanor.car.core.ProviderState
import app.veltanor.car.core.Reminders
import app.veltanor.car.core.RunningShift
import app.veltanor.car.core.ServiceRecord
import app.veltanor.car.core.SignalPlanner
import app.veltanor.car.core.SignalSnapshot
import app.veltanor.car.core.SignalState
import app.veltanor.car.core.ThemeSpec
import app.veltanor.car.core.Vehicle
import app.veltanor.car.core.VehicleContext
import app.veltanor.car.core.WatchFor
import app.veltanor.car.core.WebHandoff
import app.veltanor.car.core.WorldCars
import app.veltanor.car.core.arr
import app.veltanor.car.core.bool
import app.veltanor.car.core.long
import app.veltanor.car.core.obj
import app.veltanor.car.core.objects
import app.veltanor.car.core.putNullable
import app.veltanor.car.core.str
import app.veltanor.car.core.strings
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Repo(
    val store: Store,
    private val http: HttpTransport,
    private val appVersion: String,
    private val contract: Int,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val systemLanguageTags: () -> List<String>,
) {
    fun language(): String = LocaleResolver.resolve(prefs.language, systemLanguageTags())
    val catalogStorage = FileCatalogStorage(store.catalogDir)
    @Volatile
    var platform = "car_aaos"

    /** Guards every load→mutate→save sequence on local state. */
    private val dataLock = Any()

    @Volatile
    var prefs = store.loadPrefs()
        private set

    var pushAddress: (() -> String?)? = null

    companion object {
        private const val CONTROL = "app-control.json"
        private const val CONTROL_EVERY_MS = 900_000L
        private const val CONTROL_RETRY_MS = 60_000L
        private const val MAX_EVENTS = 300
        private const val PACK = "ai-pack"
        private const val PACK_EVERY_MS = 43_200_000L
        private const val PACK_META = "ai-pack-meta"
        private const val PAGE = 50
        private const val THEMES = "owner-themes"
    }

    /** Single writer for [prefs]. */
    fun updatePrefs(f: (Prefs) -> Prefs): Prefs = synchronized(dataLock) {
        // updatePrefs is also called while dataLock is held elsewhere; JVM monitors are reentrant,
        // so the nesting is allowed.
        prefs = f(prefs)
        store.savePrefs(prefs)
        prefs
    }

    // Built on every call from the current prefs, so a new token or server URL applies to the next
    // request.
    private fun api() = Api(http, prefs.serverUrl, prefs.token, language(), "$platform/$appVersion/$contract")

    // ----- public, unauthenticated content ---------------------------------

    fun directory(): Directory =
        store.loadPublic("directory.json")?.let { runCatching { Directory.parse(JSONObject(it)) }.getOrNull() } ?: Directory.EMPTY

    fun banners(): List<BannerAd> =
        store.loadPublic("banners.json")?.let { runCatching { BannerAd.parseList(JSONObject(it)) }.getOrNull() } ?: emptyList()

    private fun pullDirectory() {
        val api = api()
        api.publicGet("/service-centers", store.loadPublic("directory.etag"))?.let { (body, etag) ->
            Directory.parse(JSONObject(body))
            store.savePublic("directory.json", body)
            if (etag != null) store.savePublic("directory.etag", etag)
        }
        api.publicGet("/banners")?.let { (body, _) ->
            BannerAd.parseList(JSONObject(body))
            store.savePublic("banners.json", body)
        }
    }

    fun bannerTapped(id: Int) {
        runCatching { api().bannerTap(id) }
    }

    // ----- app control / guide (unauthenticated) ---------------------------

    fun appControl(): AppControl =
        AppControl.parse(store.loadPublic(CONTROL))

    /** Pulled without a device session. The etag is sent only while the document itself is stored. */
    private fun pullControl() {
        val etag = store.loadPublic("$CONTROL.etag")?.takeIf { it.isNotEmpty() && store.loadPublic(CONTROL) != null }
        api().publicGet("/diagnostics/guide", etag)?.let { (body, newEtag) ->
            store.savePublic(CONTROL, AppControl.ofGuide(body).toString())
            store.savePublic("$CONTROL.etag", newEtag ?: "")
        }
    }

    /** When we last asked for the control document. */
    @Volatile
    private var controlAskedAt: Long = 0L

    /** Due when the last ask is older than the interval, or the clock moved backwards past it. */
    fun controlDue(): Boolean =
        clock() - controlAskedAt !in 0L until CONTROL_EVERY_MS

    /**
     * Refreshes the control document. True when the pull succeeded; a failure
     * makes the next ask due after [CONTROL_RETRY_MS] instead of the full interval.
     */
    fun refreshControl(): Boolean {
        // Stamped before the pull, so callers of controlDue see the ask as already made while the
        // request is in flight. Since the field starts at 0, the first check is always due.
        val askedAt = clock()
        controlAskedAt = askedAt
        return try {
            pullControl()
            true
        } catch (e: Exception) {
            // Backdates the ask so the interval runs out after the shorter retry delay: 900_000 -
            // 60_000 = 840_000 ms earlier, so an ask that fails at t is due again at t + 60_000
            // instead of t + 900_000.
            controlAskedAt = askedAt - (CONTROL_EVERY_MS - CONTROL_RETRY_MS)
            false
        }
    }

    fun loadCatalog(): Pair<Catalog?, Manifest?> {
        val catalog = catalogStorage.activeBundleRaw()?.let { runCatching { Catalog.parse(it) }.getOrNull() }
        val manifest = catalogStorage.activeManifestRaw()?.let { runCatching { Manifest.parse(it) }.getOrNull() }
        // Without a cars asset in the manifest, the base catalog is returned unmerged.
        val ref = manifest?.assets?.firstOrNull { it.kind == "cars" } ?: return catalog to manifest
        // The merged catalog is keyed by bundle and asset hash, so a change to either rebuilds it.
        val key = "${manifest.bundleSha256}:${ref.sha256}"
        synchronized(worldLock) {
            // The cached merge is reused while the bundle and asset hashes are unchanged.
            world?.takeIf { it.first == key }?.let { return it.second to manifest }
            if (catalog != null) {
                val merged = catalogStorage.assetFile(ref.sha256)?.let { WorldCars.addTo(catalog, it.readBytes()) }
                if (merged != null) {
                    world = key to merged
                    return merged to manifest
                }
            }
            // No base catalog or no asset on disk yet: answer without the world cars and memoize nothing.
            return catalog to manifest
        }
    }

    // Read and written only under worldLock.
    private var world: Pair<String, Catalog>? = null
    private val worldLock = Any()

    /** The file for a manifest asset by id, or null when it is not available. */
    fun assetFile(manifest: Manifest?, assetId: String): File? {
        val ref = manifest?.asset(assetId) ?: return null
        return catalogStorage.assetFile(ref.sha256)
    }

    // ----- local cache: works offline ---------------------------------------

    /** Tombstoned vehicles are hidden. */
    fun vehicles(): List<Vehicle> = store.loadVehicles().filter { !it.deleted }

    fun vehiclePhotoFile(sha: String?): File? {
        if (sha == null) return null
        val f = store.photoFile(sha)
        // A missing or empty file counts as no photo.
        return f.takeIf { it.isFile && it.length() > 0 }
    }

    /** Fetches every missing photo of a clean vehicle; written to a .part file, then renamed into place. */
    private fun pullPhotos() {
        for (v in store.loadVehicles()) {
            val sha = v.photoSha ?: continue
            // A dirty vehicle is skipped until the server knows its current version.
            if (v.deleted || v.dirty || vehiclePhotoFile(sha) != null) continue
            val bytes = authed { it.vehiclePhoto(v.id) }
            val dest = store.photoFile(sha)
            dest.parentFile?.mkdirs()
            // The bytes go to a .part file first, so a partial download never sits under the final
            // name that vehiclePhotoFile checks.
            val tmp = File(dest.parentFile, "$sha.part")
            tmp.writeBytes(bytes)
            tmp.renameTo(dest)
        }
    }

    fun events(vehicleId: String): EventCache = store.loadEvents(vehicleId)

    fun log(vehicleId: String): List<LogEntry> =
        store.loadLog(vehicleId).entries.filter { it.deletedAt == null }.sortedWith(LogEntryOccurredDescending())

    fun records(vehicleId: String): List<ServiceRecord> =
        store.loadRecords(vehicleId).records
            .filter { it.deletedAt == null }
            .sortedWith(RecordCreatedThenDescending(RecordPerformedOnDescending()))

    // ----- walkie -----------------------------------------------------------

    fun walkieTicket(): Pair<String, String>? = try {
        authed { it.walkieTicket() }
    } catch (e: Exception) {
        null
    }

    // ----- cached insight documents -----------------------------------------

    fun watchFor(vehicleId: String): List<WatchFor> = WatchFor.parse(store.loadRaw("outlook-$vehicleId"))

    /** The cached reminder document. */
    fun reminders(vehicleId: String): Reminders? =
        Reminders.parse(store.loadRaw("reminders-$vehicleId"))

    fun battery(vehicleId: String): Battery? =
        Battery.parse(store.loadRaw("battery-$vehicleId"))

    // ----- entitlements and owner themes ------------------------------------

    fun entitlements(): Entitlements? = Entitlements.parse(store.loadRaw("entitlements"))

    /** Owner themes from the cache; empty when none are stored or they don't parse. */
    fun ownThemes(): List<ThemeSpec> {
        val raw = store.loadRaw(THEMES) ?: return emptyList()
        return runCatching { OwnerThemes.parse(raw).themes }.getOrNull() ?: emptyList()
    }

    private fun pullOwnerThemes() {
        val (token, raw) = authed { it.token to it.ownerThemesRaw() }
        val decoded = OwnerThemes.parse(raw)
        // Saved only while the account that asked is still signed in.
        synchronized(dataLock) {
            // The token is checked under dataLock so that a concurrent sign-out or account switch
            // can't get this account's themes.
            if (prefs.token != token) return
            store.saveRaw(THEMES, raw)
            // A newer car theme selection on the server replaces the local one.
            val at = decoded.carThemeAt
            if (at != null && at != prefs.carThemeAt) {
                // Applied only when the server's selection time differs from the one already
                // stored.
                updatePrefs { it.copy(themeId = decoded.carThemeId, carThemeAt = at) }
            }
        }
    }

    private var packCache: AiPack? = null

    /** Empty when never fetched, or fetched under another language. */
    fun aiPack(): AiPack {
        synchronized(dataLock) {
            val m = packMeta()
            // A pack stored under another language is never returned, even when it is already
            // cached in memory.
            if (m?.let { str(it, "packLanguage") } != language()) return AiPack.EMPTY
            return packCache ?: (store.loadRaw(PACK)?.let { runCatching { AiPack.parse(it) }.getOrNull() }
                ?: AiPack.EMPTY).also { packCache = it }
        }
    }

    private fun packMeta(): JSONObject? =
        store.loadRaw(PACK_META)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Fetches the AI pack at most once per [PACK_EVERY_MS] for the same language.
     * The metadata records when and in which language we asked, plus the
     * stored pack's language and etag.
     */
    private fun pullAiPack() {
        val selected = language()
        val meta = packMeta()
        val now = clock()
        val askedAt = meta?.let { long(it, "askedAt") }
        // Skips the ask when the last one, in the same language, was less than 43_200_000 ms ago.
        // For example, an ask at 1_000 blocks until 43_201_000. A negative difference (clock moved
        // back) or a language change makes it due.
        if (askedAt != null && now - askedAt in 0L until PACK_EVERY_MS &&
            meta?.let { str(it, "askedLanguage") } == selected
        ) {
            return
        }
        val oldTag = meta?.let { str(it, "packLanguage") }
        // The etag is sent only when a pack in this language is still stored behind it.
        val etag = meta?.let { str(it, "etag") }
            .takeIf { oldTag == selected && store.loadRaw(PACK) != null }
        var owner: String? = null
        var failure: ApiException? = null
        val fetched = try {
            authed {
                owner = it.token
                it.aiPack(etag)
            }
        } catch (e: ApiException) {
            failure = e
            null
        }
        // Parsed only to validate. A pack that doesn't parse throws here, before anything is
        // stored or stamped.
        fetched?.let { AiPack.parse(it.first) }
        synchronized(dataLock) {
            // The account changed while the request was in flight.
            if (owner == null || prefs.token != owner) return
            val stamp = JSONObject().put("askedAt", now).put("askedLanguage", selected)
            // With 403 the pack is dropped and the stamp carries no packLanguage, so aiPack
            // answers EMPTY until a later pull stores a pack again.
            val refused = failure?.status == 403
            when {
                // Refused: the stored pack is dropped.
                refused -> store.dropRaw(PACK)
                fetched != null -> {
                    store.saveRaw(PACK, fetched.first)
                    putNullable(stamp.put("packLanguage", selected), "etag", fetched.second)
                }
                // Any other failure stamps nothing, so the next sync asks again.
                failure != null -> return
                // A miss keeps what the stored pack is and its etag.
                else -> putNullable(putNullable(stamp, "packLanguage", oldTag), "etag", meta?.let { str(it, "etag") })
            }
            store.saveRaw(PACK_META, stamp.toString())
            // Cleared so the next aiPack call reads the stored pack again.
            packCache = null
        }
    }

    // ----- auth + linking --------------------------------------------------

    /** Adopts a session; a different user drops the previous owner's extras first. */
    private fun applySession(s: Session): Prefs = synchronized(dataLock) {
        // userId is compared before the update, while prefs still holds the previous owner.
        if (prefs.userId != s.userId) dropOwnerExtras()
        updatePrefs {
            it.copy(
                token = s.token,
                userId = s.userId,
                userIsGuest = s.isGuest,
                userEmail = s.email,
                userName = s.name,
            )
        }
    }

    private fun ensureDevice() {
        if (prefs.token != null) return
        val previous = prefs.userId
        val s = api().registerDevice(prefs.deviceId, prefs.deviceSecret, appVersion, platform)
        applySession(s)
        // previous is null on a first registration, and then nothing local is moved or dropped.
        if (previous != null && previous != s.userId) {
            if (s.deviceNew) {
                // A fresh account for this device: everything local is uploaded to it again.
                requeueEverything()
            } else {
                // Another existing account: the local account data is dropped.
                dropAccountData()
            }
        }
    }

    /** Drops the owner's themes and AI pack; an owner theme selection ("my_" ids) goes with them. */
    private fun dropOwnerExtras(): Prefs = synchronized(dataLock) {
        store.dropRaw(THEMES)
        store.dropRaw(PACK)
        store.dropRaw(PACK_META)
        packCache = null
        // Only ids with the "my_" prefix are cleared; any other selected theme stays.
        updatePrefs { it.copy(themeId = it.themeId?.takeIf { id -> !id.startsWith(OwnerThemes.PREFIX) }, carThemeAt = null) }
    }

    private fun dropAccountData() {
        synchronized(dataLock) {
            dropOwnerExtras()
            for (v in store.loadVehicles()) store.dropVehicleData(v.id)
            store.saveVehicles(emptyList())
            store.dropAccountCaches()
        }
        updatePrefs { it.copy(activeVehicleId = null, headUnitVehicleId = null) }
    }

    private fun requeueEverything() {
        synchronized(dataLock) {
            val vehicles = store.loadVehicles().map { it.copy(dirty = true) }
            store.saveVehicles(vehicles)
            for (v in vehicles) {
                // Every row is marked pending and its cursor reset to 0; cached events are cleared
                // with no cursor and no provider.
                store.saveLog(v.id, LogCache(store.loadLog(v.id).entries.map { it.copy(pending = true) }, 0))
                store.saveRecords(v.id, RecordCache(store.loadRecords(v.id).records.map { it.copy(pending = true) }, 0))
                store.saveEvents(v.id, EventCache(emptyList(), 0, null))
            }
        }
    }

    /** After an account is adopted, every pull cursor starts again from 0; local rows are kept. */
    private fun resetCursors() {
        synchronized(dataLock) {
            for (v in store.loadVehicles()) {
                store.saveLog(v.id, LogCache(store.loadLog(v.id).entries, 0))
                store.saveRecords(v.id, RecordCache(store.loadRecords(v.id).records, 0))
                val e = store.loadEvents(v.id)
                store.saveEvents(v.id, EventCache(e.events, 0, e.provider))
            }
        }
    }

    /** A rejected token (401) is dropped and the device re-registers once before retrying. */
    private fun <T> authed(block: (Api) -> T): T {
        // Registers first when no token is stored, so every block runs with a session.
        ensureDevice()
        return try {
            block(api())
        } catch (e: ApiException) {
            if (e.status != 401) throw e
            // Dropping the token makes ensureDevice register again. A second 401 on the retry
            // propagates.
            updatePrefs { it.copy(token = null) }
            ensureDevice()
            block(api())
        }
    }

    /** Local changes are pushed first; a failure just leaves them queued. */
    fun login(email: String, password: String) {
        runCatching { pushLocal() }
        // The login request itself runs through authed, so a device session is registered first
        // when none exists.
        applySession(authed { it.authLogin(email, password) })
        resetCursors()
    }

    fun register(email: String, password: String, name: String?) {
        runCatching { pushLocal() }
        applySession(authed { it.authRegister(email, password, name) })
    }

    fun startPairing(): PairingStart {
        runCatching { pushLocal() }
        return authed { it.pairingStart() }
    }

    fun pollPairing(p: PairingStart): String {
        // Called without authed. The pairing id and secret are passed on every poll.
        val status = api().pairingStatus(p.id, p.secret)
        status.session?.let { applySession(it); resetCursors() }
        return status.state
    }

    fun logout() {
        // Unsynced changes get one try before the local data is dropped.
        runCatching { pushLocal() }
        // The push registration is removed before logout, while the token is still valid.
        if (prefs.pushSent != null) runCatching { api().deletePush() }
        runCatching { api().logout() }
        synchronized(dataLock) {
            dropOwnerExtras()
            for (v in store.loadVehicles()) store.dropVehicleData(v.id)
            store.saveVehicles(emptyList())
            store.dropAccountCaches()
        }
        // A new device id and secret make the next registration a fresh guest.
        updatePrefs {
            it.copy(
                deviceId = Prefs.newDeviceId(),
                deviceSecret = Prefs.newDeviceSecret(),
                token = null,
                userId = null,
                userIsGuest = true,
                userEmail = null,
                userName = null,
                activeVehicleId = null,
                headUnitVehicleId = null,
                backgroundMonitor = false,
                pushSent = null,
            )
        }
        // Registration failures are ignored here; the next authed call registers again.
        runCatching { ensureDevice() }
    }

    // ----- vehicles --------------------------------------------------------

    fun saveVehicle(v: Vehicle) {
        synchronized(dataLock) {
            val now = HomeLogic.nowIso()
            val rest = store.loadVehicles().filter { it.id != v.id }
            // createdAt is kept once set. updatedAt is the version stamp that pushLocal and
            // pullVehicles match on.
            store.saveVehicles(rest + v.copy(createdAt = v.createdAt ?: now, updatedAt = now, dirty = true))
            if (prefs.activeVehicleId == null) updatePrefs { it.copy(activeVehicleId = v.id) }
        }
    }

    fun deleteVehicle(id: String) {
        synchronized(dataLock) {
            store.saveVehicles(store.loadVehicles().map {
                if (it.id == id) it.copy(dirty = true, deleted = true) else it
            })
            // Falls back to the first vehicle that is not tombstoned, or null when none is left.
            if (prefs.activeVehicleId == id) updatePrefs { it.copy(activeVehicleId = store.loadVehicles().firstOrNull { v -> !v.deleted }?.id) }
            if (prefs.headUnitVehicleId == id) updatePrefs { it.copy(headUnitVehicleId = null, backgroundMonitor = false) }
        }
    }

    // ----- fuel log: deletes are tombstones ---------------------------------

    /** False when a live entry with this id already exists. */
    fun saveLogEntry(e: LogEntry): Boolean = synchronized(dataLock) {
        val cache = store.loadLog(e.vehicleId)
        val existing = cache.entries.firstOrNull { it.id == e.id }
        // A tombstoned id may be saved again, which brings the row back as a new live entry.
        if (existing != null && existing.deletedAt == null) return@synchronized false
        val now = HomeLogic.nowIso()
        // createdAt is always reset to now, including when a tombstoned entry is revived.
        val row = e.copy(deviceId = prefs.deviceId, createdAt = now, updatedAt = now, deletedAt = null, pending = true)
        store.saveLog(e.vehicleId, LogCache(cache.entries.filterNot { it.id == e.id } + row, cache.cursor))
        true
    }

    fun deleteLogEntry(vehicleId: String, entryId: String) = synchronized(dataLock) {
        val cache = store.loadLog(vehicleId)
        val now = HomeLogic.nowIso()
        store.saveLog(vehicleId, LogCache(cache.entries.map {
            if (it.id == entryId) it.copy(deletedAt = now, pending = true) else it
        }, cache.cursor))
    }

    // ----- service records ---------------------------------------------------

    fun saveRecord(r: ServiceRecord) = synchronized(dataLock) {
        val cache = store.loadRecords(r.vehicleId)
        val now = HomeLogic.nowIso()
        val row = r.copy(createdAt = r.createdAt ?: now, updatedAt = now, deletedAt = null, pending = true)
        store.saveRecords(r.vehicleId, RecordCache(cache.records.filterNot { it.id == r.id } + row, cache.cursor))
    }

    /** A record the server never saw (no rev) is dropped outright; otherwise it is tombstoned for the next push. */
    fun deleteRecord(vehicleId: String, recordId: String) = synchronized(dataLock) {
        val cache = store.loadRecords(vehicleId)
        val row = cache.records.firstOrNull { it.id == recordId } ?: return@synchronized
        val now = HomeLogic.nowIso()
        // A record without rev is treated as never pushed, so there is nothing on the server to
        // delete.
        val out = if (row.rev == null) cache.records.filterNot { it.id == recordId } else
            cache.records.map {
                // duplicateOf is cleared so that a record waiting for a decision still has its
                // tombstone pushed.
                if (it.id == recordId) it.copy(deletedAt = now, duplicateOf = emptyList(), pending = true) else it
            }
        store.saveRecords(vehicleId, RecordCache(out, cache.cursor))
    }

    /**
     * A reported possible duplicate is either kept (pushed again with the
     * keep flag set) or dropped locally without reaching the server.
     */
    fun resolveDuplicate(vehicleId: String, recordId: String, keep: Boolean) = synchronized(dataLock) {
        val cache = store.loadRecords(vehicleId)
        val out = if (keep) cache.records.map {
            if (it.id == recordId) it.copy(pending = true, allowDuplicate = true, duplicateOf = emptyList()) else it
        } else cache.records.filterNot { it.id == recordId }
        store.saveRecords(vehicleId, RecordCache(out, cache.cursor))
    }

    fun updateOdometer(vehicleId: String, km: Double) {
        // saveVehicle stamps a new updatedAt, so the reading is pushed on the next sync.
        val v = store.loadVehicles().firstOrNull { it.id == vehicleId } ?: return
        saveVehicle(v.copy(odometerKm = km, odometerUpdatedAt = HomeLogic.nowIso()))
    }

    // ----- sync ------------------------------------------------------------

    fun syncAll(): SyncReport = synchronized(syncLock) { syncLocked() }

    private val syncLock = Any()

    private fun syncLocked(): SyncReport {
        // /health comes first and without auth: a failure here means the server is unreachable.
        val simEnabled = try {
            bool(api().health(), "simEnabled") ?: false
        } catch (e: IOException) {
            updatePrefs { it.copy(lastSyncError = "network") }
            return SyncReport(ok = false, catalog = null, error = "network")
        } catch (e: ApiException) {
            updatePrefs { it.copy(lastSyncError = e.code) }
            // The server answered, so the report is ok even though the sync stops here.
            return SyncReport(ok = true, catalog = null, error = e.code)
        }
        updatePrefs { it.copy(simEnabled = simEnabled) }

        val catalog = CatalogSync(http, prefs.serverUrl, catalogStorage, api().headers(false), contract).sync()

        var error: String? = when (catalog) {
            is CatalogSyncResult.ClientTooOld, is CatalogSyncResult.SchemaTooNew -> "client_too_old"
            is CatalogSyncResult.Failed -> "catalog_${catalog.reason}"
            else -> null
        }
        // Runs one step; the first failure's code is kept and later steps still run.
        fun step(block: () -> Unit) {
            try { block() } catch (e: IOException) { if (error == null) error = "network" }
              catch (e: ApiException) { if (error == null) error = e.code }
        }
        // These run outside step, so their failures never set the sync error.
        runCatching { pullDirectory() }
        refreshControl()
        // The device session must exist before any authenticated step below.
        step { ensureDevice() }
        step { pushLocal() }
        step { pullVehicles() }
        step { pushLocal() }
        step { pullPhotos() }
        runCatching { pullOwnerThemes() }
        runCatching { pullAiPack() }

        // Events carry localized text, so a language change refetches them from the start.
        val locale = language()
        val refetch = prefs.eventsLocale != locale
        // The new locale is recorded only when every vehicle's events were pulled without error.
        var resetClean = true
        // Vehicles not yet on the server (dirty) get none of the per-vehicle pulls.
        for (v in store.loadVehicles().filter { !it.deleted && !it.dirty }) {
            step { pullLog(v.id) }
            step { pullRecords(v.id) }
            step { syncExpenses(v.id) }
            step { syncDocuments(v.id) }
            step { syncEntries(v.id) }
            if (v.id == prefs.headUnitVehicleId) step { flushHeadUnit(v.id) }
            // A failure is seen when this single step doesn't run to its end, whatever error an
            // earlier step recorded.
            var pulled = false
            step { pullEvents(v.id, refetch); pulled = true }
            if (!pulled) resetClean = false
            step { pullInsights(v.id) }
        }
        step { store.saveRaw("entitlements", authed { it.entitlementsRaw() }) }
        // The new locale is stored only when every pull ran clean; otherwise the next sync
        // refetches from 0 again.
        if (refetch && resetClean) updatePrefs { it.copy(eventsLocale = locale) }
        updatePrefs {
            it.copy(
                lastSyncAt = if (error == null) HomeLogic.nowIso() else it.lastSyncAt,
                lastSyncError = error,
            )
        }
        return SyncReport(ok = true, catalog = catalog, error = error)
    }

    /**
     * Uploads every dirty vehicle, then the pending log entries and records
     * of every vehicle the server already knows.
     */
    private fun pushLocal() {
        for (v in store.loadVehicles().filter { it.dirty }) {
            if (v.deleted) {
                // A 404 means the server no longer has the vehicle, so the local tombstone is
                // removed just the same.
                try { authed { it.deleteVehicle(v.id) } } catch (e: ApiException) { if (e.status != 404) throw e }
                synchronized(dataLock) {
                    store.saveVehicles(store.loadVehicles().filterNot { it.id == v.id })
                    store.dropVehicleData(v.id)
                }
            } else {
                val pushed = authed { it.putVehicle(v) }
                synchronized(dataLock) {
                // Only the version that was pushed is marked clean; a newer local edit stays dirty.
                // The server's answer may lack the variant snapshot, so the pushed one is kept.
                val next = store.loadVehicles().map { x -> if (x.id == v.id && x.updatedAt == v.updatedAt) pushed.copy(dirty = false, deleted = false, variantSnapshot = pushed.variantSnapshot ?: v.variantSnapshot) else x }
                store.saveVehicles(next)
                }
            }
        }
        for (v in store.loadVehicles().filter { !it.dirty && !it.deleted }) {
            pushLog(v.id)
            pushRecords(v.id)
        }
    }

    /** Uploads every pending record that isn't waiting for a duplicate decision. */
    private fun pushRecords(vehicleId: String) {
        for (r in store.loadRecords(vehicleId).records.filter { it.pending && !it.needsDecision }) {
            if (r.deletedAt != null) {
                try {
                    authed { it.deleteRecord(vehicleId, r.id) }
                } catch (e: ApiException) {
                    if (e.status != 404) throw e
                }
                synchronized(dataLock) {
                    val cache = store.loadRecords(vehicleId)
                    store.saveRecords(vehicleId, RecordCache(cache.records.filterNot { it.id == r.id }, cache.cursor))
                }
                continue
            }
            val accepted = try {
                // A null answer keeps the pushed row as the accepted version.
                authed { it.putRecord(r) } ?: r
            } catch (e: ApiException) {
                // A reported duplicate keeps the ids it matched and waits for the owner's decision.
                if (e.code != "duplicate") throw e
                // The placeholder keeps the list non-empty when the response names no ids, so the
                // record still waits for a decision.
                val hits = e.body?.let { arr(it, "duplicateOf") }?.let { strings(it) }?.takeIf { a -> a.isNotEmpty() } ?: listOf("?")
                synchronized(dataLock) {
                    val cache = store.loadRecords(vehicleId)
                    store.saveRecords(vehicleId, RecordCache(cache.records.map { x ->
                        if (x.id == r.id) x.copy(duplicateOf = hits) else x
                    }, cache.cursor))
                }
                null
            }
            if (accepted != null) {
                synchronized(dataLock) {
                    // Only the exact version that was accepted is cleared; a newer local edit stays pending.
                    val cache = store.loadRecords(vehicleId)
                    store.saveRecords(vehicleId, RecordCache(cache.records.map { x ->
                        if (x.id == r.id && x.deletedAt == null && x.updatedAt == r.updatedAt) {
                            // allowDuplicate and duplicateOf are cleared only on the row version
                            // that was accepted.
                            accepted.copy(pending = false, allowDuplicate = false, duplicateOf = emptyList())
                        } else x
                    }, cache.cursor))
                }
            }
        }
    }

    /** Pages through server records from the stored cursor; local pending rows win over pulled ones. */
    private fun pullRecords(vehicleId: String) {
        var cursor = store.loadRecords(vehicleId).cursor
        while (true) {
            val page = authed { it.records(vehicleId, cursor) }
            // The next cursor is the server's cursor, else the highest rev on the page, else
            // unchanged. For example, revs 7, 9 and 12 with no cursor give 12.
            val next = page.cursor ?: page.records.mapNotNull { it.rev }.maxOrNull() ?: cursor
            synchronized(dataLock) {
                val byId = store.loadRecords(vehicleId).records.associateBy { it.id }.toMutableMap()
                for (row in page.records) {
                    val local = byId[row.id]
                    // A locally pending row is not overwritten. It reaches the server on the next
                    // push, which settles it.
                    if (local?.pending == true) continue
                    if (row.deletedAt != null) byId.remove(row.id) else byId[row.id] = row.copy(pending = false)
                }
                store.saveRecords(vehicleId, RecordCache(byId.values.toList(), next))
            }
            // Stopping when the cursor does not advance keeps a server that repeats a cursor from
            // looping forever.
            if (page.records.isEmpty() || next <= cursor) break
            cursor = next
        }
    }

    /** Caches the reminders, battery and outlook documents; a 404 on the outlook is not an error. */
    private fun pullInsights(vehicleId: String) {
        store.saveRaw("reminders-$vehicleId", authed { it.remindersRaw(vehicleId) })
        store.saveRaw("battery-$vehicleId", authed { it.batteryRaw(vehicleId) })
        try {
            store.saveRaw("outlook-$vehicleId", authed { it.outlookRaw(vehicleId) })
        } catch (e: ApiException) {
            if (e.status != 404) throw e
        }
    }

    /** Uploads every pending log entry of a vehicle. */
    private fun pushLog(vehicleId: String) {
        for (e in store.loadLog(vehicleId).entries.filter { it.pending }) {
            if (e.deletedAt != null) {
                try {
                    authed { it.deleteLog(vehicleId, e.id) }
                } catch (ex: ApiException) { if (ex.status != 404) throw ex }
                synchronized(dataLock) {
                    val cache = store.loadLog(vehicleId)
                    store.saveLog(vehicleId, LogCache(cache.entries.filterNot { it.id == e.id }, cache.cursor))
                }
                continue
            }
            val accepted = authed { it.putLog(e) } ?: e
            synchronized(dataLock) {
                val cache = store.loadLog(vehicleId)
                store.saveLog(
                    vehicleId,
                    LogCache(
                        cache.entries.map { x ->
                            // A row deleted meanwhile keeps its pending tombstone.
                            if (x.id == e.id && x.deletedAt == null) accepted.copy(pending = false) else x
                        },
                        cache.cursor,
                    ),
                )
            }
        }
    }

    /** Replaces the local vehicle list with the server's, keeping local unsynced edits. */
    private fun pullVehicles() {
        val remote = authed { it.vehicles() }
        synchronized(dataLock) {
            val local = store.loadVehicles()
            val locallyDirty = local.filter { it.dirty }
            // A listed vehicle without a variant snapshot keeps the locally stored one.
            val remoteKept = remote.filterNot { rv -> locallyDirty.any { it.id == rv.id } }
                .map { r -> r.variantSnapshot?.let { r } ?: r.copy(variantSnapshot = local.firstOrNull { it.id == r.id }?.variantSnapshot) }
            // A locally dirty vehicle replaces the server's copy for this cycle.
            val merged = remoteKept + locallyDirty // local unsynced edits win this cycle; re-pushed on the next
            // Vehicles no longer in the account lose their local data.
            (local.filter { l -> merged.none { it.id == l.id } })
                .forEach { store.dropVehicleData(it.id) }
            store.saveVehicles(merged)
            val live = merged.filter { !it.deleted }
            // When the active vehicle is gone or tombstoned, the first live vehicle becomes
            // active, or none.
            if (live.none { it.id == prefs.activeVehicleId }) updatePrefs { it.copy(activeVehicleId = live.firstOrNull()?.id) }
        }
    }

    private fun pullLog(vehicleId: String) {
        var cursor = store.loadLog(vehicleId).cursor
        while (true) {
            val page = authed { it.log(vehicleId, cursor) }
            val next = page.cursor ?: page.entries.mapNotNull { it.rev }.maxOrNull() ?: cursor
            synchronized(dataLock) {
                val byId = store.loadLog(vehicleId).entries.associateBy { it.id }.toMutableMap()
                for (e in page.entries) {
                    val local = byId[e.id]
                    if (local?.pending == true) continue
                    if (e.deletedAt != null) byId.remove(e.id) else byId[e.id] = e.copy(pending = false)
                }
                store.saveLog(vehicleId, LogCache(byId.values.toList(), next))
            }
            if (page.entries.isEmpty() || next <= cursor) break
            cursor = next
        }
    }

    /**
     * Pulls vehicle events from the cached cursor, or from 0 when [refetchAll].
     * A full refetch keeps only the locally queued head-unit events from the cache.
     */
    private fun pullEvents(vehicleId: String, refetchAll: Boolean) {
        val cache = store.loadEvents(vehicleId)
        var since = if (refetchAll) 0L else cache.cursor
        val gathered = ArrayList<CarEvent>()
        var provider: ProviderState? = cache.provider
        do {
            val page = authed { it.events(vehicleId, since, PAGE) }
            gathered += page.events
            page.provider?.let { provider = it }
            // The same cursor rule applies as for records, but using the highest event seq.
            val next = page.cursor ?: page.events.maxOfOrNull { it.seq } ?: since
            // A short page, or one that does not move the cursor, ends the pull.
            val done = page.events.size < PAGE || next <= since
            // maxOf keeps the cursor from moving backwards when a page reports a lower one.
            since = maxOf(since, next)
        } while (!done)
        synchronized(dataLock) {
            val kept = store.loadEvents(vehicleId).events
                .filter { !refetchAll || HeadUnitOutbox.isLocal(it.id) }
            val byId = kept.associateBy { it.id }.toMutableMap()
            for (e in gathered) byId[e.id] = e
            val reconciled = byId.values
                .sortedBy { it.seq }
                .takeLast(MAX_EVENTS)
            store.saveEvents(vehicleId, EventCache(reconciled, since, provider))
        }
    }

    /**
     * Pulls new events for a vehicle the server knows, after flushing the
     * head-unit queue when this is the bound vehicle.
     */
    fun pollEvents(vehicleId: String) {
        synchronized(syncLock) {
            // Vehicles the server doesn't know yet, and signed-out states, are skipped.
            val v = store.loadVehicles().firstOrNull { it.id == vehicleId } ?: return
            if (v.dirty || v.deleted || prefs.token == null) return
            if (vehicleId == prefs.headUnitVehicleId) runCatching { flushHeadUnit(vehicleId) }
            pullEvents(vehicleId, false)
        }
    }

    /** Simulator: pushes local changes, asks the server to emit the scenario's events, then pulls. */
    fun triggerSim(vehicleId: String, scenario: String) = synchronized(syncLock) {
        // Local changes go first, so that the scenario runs against the current vehicle state.
        pushLocal()
        val emitted = authed { it.simTrigger(vehicleId, scenario) }
        synchronized(dataLock) {
            val cache = store.loadEvents(vehicleId)
            val byId = cache.events.associateBy { it.id }.toMutableMap()
            for (e in emitted) byId[e.id] = e
            // The emitted events are merged straight away, and then the pull fills in anything
            // else from the cursor.
            store.saveEvents(vehicleId, EventCache(byId.values.sortedBy { it.seq }.takeLast(MAX_EVENTS), cache.cursor, cache.provider))
        }
        pullEvents(vehicleId, false)
    }

    // ----- car documents ------------------------------------------------------

    private fun documentsRaw(vehicleId: String) = CarDocument.parseList(store.loadRaw("documents-$vehicleId"))

    fun documents(vehicleId: String): List<CarDocument> =
        CarDocument.sorted(documentsRaw(vehicleId).filter { !it.deleted })

    /** Upserts a pending row and tries to push it now; an offline edit stays pending for the next sync. */
    fun saveDocument(d: CarDocument) {
        synchronized(dataLock) {
            val next = documentsRaw(d.vehicleId).filterNot { it.id == d.id } + d.copy(pending = true, deleted = false)
            store.saveRaw("documents-${d.vehicleId}", CarDocument.toJson(next))
        }
        // syncLock is taken only after dataLock is released, keeping the syncLock-then-dataLock
        // order used by the sync path. A failed push leaves the row pending.
        runCatching { synchronized(syncLock) { syncDocuments(d.vehicleId) } }
    }

    fun deleteDocument(vehicleId: String, id: String) {
        synchronized(dataLock) {
            val next = documentsRaw(vehicleId).map { if (it.id == id) it.copy(pending = true, deleted = true) else it }
            store.saveRaw("documents-$vehicleId", CarDocument.toJson(next))
        }
        runCatching { synchronized(syncLock) { syncDocuments(vehicleId) } }
    }

    /** Pushes pending documents, then merges the server's list in; pending rows survive the merge. */
    private fun syncDocuments(vehicleId: String) {
        val v = store.loadVehicles().firstOrNull { it.id == vehicleId }
        if (v == null || v.dirty || v.deleted || prefs.token == null) return
        for (d in documentsRaw(vehicleId).filter { it.pending }) {
            val stored = try {
                // A delete stores nothing back, so the row leaves the local list once the server
                // accepts it.
                if (!d.deleted) authed { it.putDocument(d) } else { authed { it.deleteDocument(d) }; null }
            } catch (e: ApiException) {
                when (e.status) {
                    // Refused: the row leaves the local list.
                    422 -> null
                    // 404: the vehicle is unknown to the server. Pending rows stay queued and the
                    // server list is not merged.
                    404 -> return
                    else -> throw e
                }
            }
            synchronized(dataLock) {
                val rest = documentsRaw(vehicleId).filterNot { it.id == d.id }
                val next = if (stored != null) rest + stored else rest
                store.saveRaw("documents-$vehicleId", CarDocument.toJson(next))
            }
        }
        val remote = try { authed { it.documents(vehicleId) } } catch (e: ApiException) {
            if (e.status != 404) throw e
            return
        }
        synchronized(dataLock) {
            val pending = documentsRaw(vehicleId).filter { it.pending }
            val remoteKept = remote.filterNot { r -> pending.any { it.id == r.id } }
            // The server's rows come first, then every still-pending local row, each id once.
            store.saveRaw("documents-$vehicleId", CarDocument.toJson(remoteKept + pending))
        }
    }

    // ----- expenses -----------------------------------------------------------

    fun expenses(vehicleId: String): List<Expense> =
        Expense.parseList(store.loadRaw("expenses-$vehicleId")).sortedWith(ExpenseSpentOnDescending())

    /** Upserts a pending row and tries to push it now; an offline edit stays pending for the next sync. */
    fun saveExpense(e: Expense) {
        synchronized(dataLock) {
            val next = expenses(e.vehicleId).filterNot { it.id == e.id } + e.copy(pending = true)
            store.saveRaw("expenses-${e.vehicleId}", Expense.toJson(next))
        }
        runCatching { synchronized(syncLock) { syncExpenses(e.vehicleId) } }
    }

    /** Pushes pending expenses, then merges the server's list in; pending rows survive the merge. */
    private fun syncExpenses(vehicleId: String) {
        val v = store.loadVehicles().firstOrNull { it.id == vehicleId }
        if (v == null || v.dirty || v.deleted || prefs.token == null) return
        for (e in expenses(vehicleId).filter { it.pending }) {
            val stored = try {
                authed { it.putExpense(e) }
            } catch (ex: ApiException) {
                when (ex.status) {
                    // Refused: the row leaves the local list.
                    422 -> null
                    // Same as for documents: a 404 stops here, leaving pending rows queued and the
                    // cached list untouched.
                    404 -> return
                    else -> throw ex
                }
            }
            synchronized(dataLock) {
                val rest = expenses(vehicleId).filterNot { it.id == e.id }
                val next = if (stored != null) rest + stored else rest
                store.saveRaw("expenses-$vehicleId", Expense.toJson(next))
            }
        }
        val remote = try { authed { it.expenses(vehicleId) } } catch (e: ApiException) {
            if (e.status != 404) throw e
            return
        }
        synchronized(dataLock) {
            val pending = expenses(vehicleId).filter { it.pending }
            val remoteKept = remote.filterNot { r -> pending.any { it.id == r.id } }
            store.saveRaw("expenses-$vehicleId", Expense.toJson(remoteKept + pending))
        }
    }

    // ----- live vehicle reading: never cached -------------------------------

    /** One live reading; null when signed out or the request failed. */
    fun live(vehicleId: String): LiveReading? {
        return try {
            // Signed out: no request is made, not even a device registration.
            if (prefs.token == null) return null
            authed { it.live(vehicleId) }
        } catch (e: IOException) { null } catch (e: ApiException) { null }
    }

    // ----- work entries ---------------------------------------------------------

    /** Work items not yet acknowledged by the server. */
    private fun workQueue(vehicleId: String): List<JSONObject> =
        objectsOf(store.loadRaw("workqueue-$vehicleId"))

    private fun objectsOf(raw: String?): List<JSONObject> =
        raw?.let { runCatching { JSONArray(it) }.getOrNull() }?.let(::objects).orEmpty()

    /** The server's entries, with queued items replacing any server copy of the same id. */
    fun entries(vehicleId: String): List<JSONObject> {
        val queue = workQueue(vehicleId)
        return objectsOf(store.loadRaw("entries-$vehicleId"))
            .filter { r -> queue.none { str(it, "id") == str(r, "id") } } + queue
    }

    fun addFare(vehicleId: String, shift: RunningShift, amount: Long, now: String, id: String = UUID.randomUUID().toString()) {
        val data = JSONObject().put("shift", shift.id).put("k", "fare").put("at", now)
            .put("a", amount).put("p", "cash")
            .apply { shift.app?.let { put("app", it) } }
        synchronized(dataLock) {
            store.saveRaw("workqueue-$vehicleId", JSONArray(workQueue(vehicleId) + JSONObject().put("id", id).put("kind", "workitem").put("data", data)).toString())
        }
        // Try to push now; a failure stays queued for the next sync.
        runCatching { synchronized(syncLock) { syncEntries(vehicleId) } }
    }

    /** Pushes every queued work item, then caches the server's entries. */
    private fun syncEntries(vehicleId: String) {
        val v = store.loadVehicles().firstOrNull { it.id == vehicleId }
        if (v == null || v.dirty || v.deleted || prefs.token == null) return
        for (item in workQueue(vehicleId)) {
            // An item without an id is never sent and stays in the queue.
            val id = str(item, "id") ?: continue
            try {
                authed { it.putWorkItem(vehicleId, id, obj(item, "data") ?: JSONObject()) }
            } catch (ex: ApiException) {
                // 404: the vehicle is gone; 422: the item is refused and leaves the queue.
                if (ex.status == 404) return
                // Any other error stops the loop and leaves this and later items queued.
                if (ex.status != 422) throw ex
            }
            synchronized(dataLock) {
                store.saveRaw("workqueue-$vehicleId", JSONArray(workQueue(vehicleId).filter { str(it, "id") != id }).toString())
            }
        }
        val raw = try { authed { it.entriesRaw(vehicleId) } } catch (ex: ApiException) {
            if (ex.status != 404) throw ex
            return
        }
        // Saved as received; entries() filters it against the queue when read.
        store.saveRaw("entries-$vehicleId", raw)
    }

    fun bindHeadUnit(vehicleId: String?) {
        // Background monitoring stays on only while a vehicle is bound.
        updatePrefs { it.copy(headUnitVehicleId = vehicleId, backgroundMonitor = it.backgroundMonitor && vehicleId != null) }
    }

    /** Background monitoring can be on only while a head unit vehicle is bound. */
    fun setBackgroundMonitor(on: Boolean) {
        // Turning monitoring on without a bound vehicle leaves it off.
        updatePrefs { it.copy(backgroundMonitor = on && it.headUnitVehicleId != null) }
    }

    // ----- head unit: post vehicle signals, show them locally until answered ----

    /** Maps head-unit event keys to the server event ids they were answered with. */
    private fun headUnitIds(vehicleId: String): Map<String, String> {
        val raw = store.loadRaw("headunit-ids-$vehicleId") ?: return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        return json.keys().asSequence().mapNotNull { k -> str(json, k)?.let { v -> k to v } }.toMap()
    }

    fun reportSnapshot(s: SignalSnapshot): Boolean =
        reportSnapshotDetailed(s).events.isNotEmpty()

    fun reportSnapshotDetailed(s: SignalSnapshot): SignalReport {
        // No bound vehicle, or a tombstoned one, means nothing is planned and the baseline stays
        // unchanged.
        val id = prefs.headUnitVehicleId ?: return SignalReport.NONE
        val vehicle = store.loadVehicles().firstOrNull { it.id == id && !it.deleted } ?: return SignalReport.NONE
        return synchronized(dataLock) {
            // The plan compares the stored baseline with the new snapshot. Only differences become
            // events.
            val diff = SignalPlanner.plan(
                SignalState.parse(store.loadRaw("headunit-state-$id")),
                s,
            )
            // The baseline moves before anything is sent.
            store.saveRaw("headunit-state-$id", diff.state.toJson().toString())
            // Any baseline change is stored even when no event results, so later snapshots compare
            // against it.
            if (diff.events.isEmpty()) {
                SignalReport.NONE
            } else {
                val outbox = HeadUnitOutbox.append(
                    HeadUnitOutbox.parse(store.loadRaw("headunit-outbox-$id")),
                    diff.events,
                )
                store.saveRaw("headunit-outbox-$id", HeadUnitOutbox.toJson(outbox))
                // Provisional events are shown locally until the server answers for them.
                val catalog = loadCatalog().first
                val ids = headUnitIds(id)
                // Events with no provisional form are left out of the local list but stay in the
                // outbox.
                val provisional = diff.events.mapNotNull { e ->
                    HeadUnitOutbox.provisional(e, { key -> ids[key] }) { code, kind ->
                        CodeLookup.lookup(catalog, code, kind, VehicleContext.of(catalog, vehicle), null, language()).explanation
                    }
                }
                if (provisional.isNotEmpty()) {
                    val cache = store.loadEvents(id)
                    val events = cache.events
                        .filterNot { ev -> provisional.any { it.id == ev.id } } + provisional
                    store.saveEvents(
                        id,
                        EventCache(
                            events.sortedBy { it.seq }.takeLast(MAX_EVENTS),
                            cache.cursor,
                            cache.provider,
                        ),
                    )
                }
                SignalReport(diff.events, provisional)
            }
        }.also {
            // The flush runs after dataLock is released. The sync path takes syncLock and then
            // dataLock, so asking for syncLock while holding dataLock could leave each thread
            // waiting on the other.
            runCatching { synchronized(syncLock) { flushHeadUnit(id) } }
        }
    }

    /** Gives the bound vehicle's queued head-unit events one immediate try. */
    fun flushVehicleQueue() {
        val id = prefs.headUnitVehicleId ?: return
        runCatching { synchronized(syncLock) { flushHeadUnit(id) } }
    }

    /**
     * Sends the outbox in batches of 50. A batch leaves the outbox once it is
     * answered or refused (403/404/422); the server's events replace the local
     * provisional copies.
     */
    private fun flushHeadUnit(vehicleId: String) {
        val v = store.loadVehicles().firstOrNull { it.id == vehicleId }
        if (v == null || v.dirty || v.deleted || prefs.token == null) return
        while (true) {
            val batch = synchronized(dataLock) {
                // Reads at most 50 events per request; the loop repeats until the outbox is empty.
                HeadUnitOutbox.parse(store.loadRaw("headunit-outbox-$vehicleId")).take(HeadUnitOutbox.BATCH)
            }
            if (batch.isEmpty()) return
            val report = try {
                authed { it.headUnitEvents(vehicleId, batch.first().emulator, batch) }
            } catch (e: ApiException) {
                when (e.status) {
                    // A refused batch leaves the outbox too, so its events are never retried.
                    403, 404, 422 -> null
                    else -> throw e
                }
            }
            synchronized(dataLock) {
                // Removed by key, so events appended during the send stay queued.
                val sent = batch.map { it.eventKey }.toSet()
                // The outbox is read again before saving, so that only the keys sent in this batch
                // are removed.
                val left = HeadUnitOutbox.parse(store.loadRaw("headunit-outbox-$vehicleId"))
                    .filterNot { it.eventKey in sent }
                store.saveRaw("headunit-outbox-$vehicleId", HeadUnitOutbox.toJson(left))
                val ids = headUnitIds(vehicleId).toMutableMap()
                // A cleared event removes the mapping of its base key without the ":cleared"
                // suffix; readings are never mapped.
                report?.events?.forEach { (key, event) ->
                    if (event.type == "cleared") ids.remove(key.removeSuffix(":cleared"))
                    else if (event.type != "reading") ids[key] = event.id
                }
                // Only the newest 100 key mappings are kept.
                val tail = ids.entries.toList().takeLast(100).associate { it.key to it.value }
                // Only the last 100 key mappings are stored; with 130 keys, the first 30 in
                // iteration order are dropped.
                store.saveRaw("headunit-ids-$vehicleId", JSONObject(tail).toString())
                val cache = store.loadEvents(vehicleId)
                // Provisional copies of the sent events are removed; server events are added by
                // their own ids.
                val localIds = sent.map(HeadUnitOutbox::localId).toSet()
                val events = cache.events
                    .filterNot { it.id in localIds }
                    .associateBy { it.id }.toMutableMap().apply {
                        report?.events?.forEach { (_, event) -> put(event.id, event) }
                    }
                val provider = report?.provider ?: cache.provider
                store.saveEvents(
                    vehicleId,
                    EventCache(
                        events.values.sortedBy { it.seq }.takeLast(MAX_EVENTS),
                        cache.cursor,
                        provider,
                    ),
                )
            }
        }
    }

    /** Explains a code through the backend; without network or on an API error, from the on-device catalog. */
    fun explain(code: String, kind: String?, vehicle: Vehicle?, ecu: String?): LookupResult {
        // The vehicle id is sent only for a vehicle the server already knows.
        val online = vehicle != null && !vehicle.dirty
        return try {
            // The variant id is sent even for a dirty vehicle. Only the vehicle id is withheld.
            authed { it.explain(code, kind, vehicle?.takeIf { online }?.id, vehicle?.variantId, ecu) }
        } catch (e: IOException) {
            explainLocally(code, kind, vehicle, ecu)
        } catch (e: ApiException) {
            explainLocally(code, kind, vehicle, ecu)
        }
    }

    private fun explainLocally(code: String, kind: String?, vehicle: Vehicle?, ecu: String?): LookupResult {
        val (catalog, _) = loadCatalog()
        return CodeLookup.lookup(catalog, code, kind, VehicleContext.of(catalog, vehicle), ecu, language())
    }

    /** Asks the assistant after pushing local changes; no offline fallback. */
    fun ask(vehicleId: String, question: String): AssistantAnswer {
        // Pending edits are pushed under syncLock so that the answer can see them.
        synchronized(syncLock) { pushLocal() }
        return authed { it.assistant(vehicleId, question) }
    }

    fun webHandoff(): WebHandoff = authed { it.webHandoff() }

    fun notifications(): List<InboxItem> = authed { it.notifications() }

    /**
     * Registers the push address once per user, server and address; the
     * combination is remembered only after the server accepted it.
     */
    fun syncPush() {
        if (!prefs.push || prefs.token == null) return
        val address = runCatching { pushAddress?.invoke() }.getOrNull() ?: return
        // A change of user, server or address yields a new tag and a new registration.
        val tag = "${prefs.userId}|${prefs.serverUrl}|$address"
        if (prefs.pushSent == tag) return
        // The tag is stored only after the server accepted the address, so a failed call is
        // retried on the next syncPush.
        if (runCatching { authed { it.putPush(address) } }.isSuccess) {
            updatePrefs { it.copy(pushSent = tag) }
        }
    }

    /** On: register now. Off: unregister on the server, then forget the registration locally. */
    fun setPush(on: Boolean) {
        updatePrefs { it.copy(push = on) }
        if (on) { syncPush(); return }
        // The local record is forgotten even when the server call fails.
        if (prefs.pushSent != null) runCatching { authed { it.deletePush() } }
        updatePrefs { it.copy(pushSent = null) }
    }

    fun pushOpened(id: Long) {
        runCatching { authed { it.pushOpened(id) } }
    }
}
