package app.veltanor.car.ui

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.veltanor.car.VeltaNorApp
import app.veltanor.car.R
import app.veltanor.car.car.VehicleMonitorService
import app.veltanor.car.core.*
import app.veltanor.car.data.ApiException
import app.veltanor.car.data.PairingStart
import app.veltanor.car.data.Prefs
import app.veltanor.car.data.Repo
import app.veltanor.car.data.syncReport
import app.veltanor.walkie.Near
import app.veltanor.walkie.Settings
import app.veltanor.walkie.Walkie
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The whole app's model. Holds the locally stored data in memory for the
 * screens and runs repository work off the main thread.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val repo: Repo = (application as VeltaNorApp).repo
    /**
     * Mirrors repo.prefs. After each repo.updatePrefs it must be reassigned, or screens keep
     * showing the old value.
     */
    var prefs: Prefs by mutableStateOf(repo.prefs)
        internal set
    var catalog: Catalog? by mutableStateOf(null)
        private set
    var manifest: Manifest? by mutableStateOf(null)
        private set
    var vehicles by mutableStateOf<List<Vehicle>>(emptyList())
        private set
    var events by mutableStateOf<List<CarEvent>>(emptyList())
        private set

    /** The provider state of the active vehicle's events: the cached one,
     *  else the vehicle's own. */
    var provider by mutableStateOf<ProviderState?>(null)
        private set
    var log by mutableStateOf<List<LogEntry>>(emptyList())
        private set
    var records by mutableStateOf<List<ServiceRecord>>(emptyList())
        private set
    var expenses by mutableStateOf<List<Expense>>(emptyList())
        private set
    var documents by mutableStateOf<List<CarDocument>>(emptyList())
        private set

    /** Live driving numbers from the car, when a fresh reading is there. */
    var live by mutableStateOf<LiveReading?>(null)
        private set

    /** The running shift built from this vehicle's entries, or null. */
    var shift by mutableStateOf<RunningShift?>(null)
        private set

    /** The work lines of this vehicle's entries, kept for [usualFares]. */
    private var workLines: List<WorkLine> = emptyList()

    /** The service-center directory from local storage. Empty until loaded. */
    var directory by mutableStateOf(Directory.EMPTY)
        private set

    /** The banners stored with the directory. */
    var banners by mutableStateOf(listOf<BannerAd>())
        private set

    /**
     * Banners this session has closed. Kept in memory only, so a closed
     * banner returns on the next launch.
     */
    private var closedBanners by mutableStateOf<Set<Int>>(emptySet())

    /** A request to open the centre directory with this service filter.
     *  Null on a fresh tab. */
    var centersService by mutableStateOf<String?>(null)

    /** A request to land on the directory scrolled to this centre. */
    var focusCenterId by mutableStateOf<Int?>(null)
    var reminders by mutableStateOf<Reminders?>(null)
        private set

    /** Watch-for items stored for the active vehicle. */
    var watchFor by mutableStateOf<List<WatchFor>>(emptyList())
        private set

    /** Battery health of the active vehicle, null when there is none stored. */
    var battery by mutableStateOf<Battery?>(null)
        private set
    var entitlements by mutableStateOf<Entitlements?>(null)
        private set
    var assistantAnswer by mutableStateOf<AssistantAnswer?>(null)
        private set
    var assistantQuestion by mutableStateOf<String?>(null)
        private set

    /** The catalog bundle's AI pack, read again on every local reload. */
    private var aiPack by mutableStateOf(AiPack.EMPTY)

    /** A one-shot handoff waiting to be entered on the secure site. */
    var handoff by mutableStateOf<WebHandoff?>(null)
        private set

    /** The last handoff request failed -- shown inline instead of an
     *  auto-dismissing snackbar. */
    var handoffFailed by mutableStateOf(false)
        private set

    /** Notifications the server keeps for this account. Null until fetched. */
    var inbox by mutableStateOf<List<InboxItem>?>(null)
        private set

    /** Loading the inbox failed -- shown as a retryable inline state instead of
     *  an empty list a driver would read as "nothing for you to review". */
    var inboxFailed by mutableStateOf(false)
        private set

    /** Player for the active theme's tap sound. */
    private val uiSounds = UiSounds()

    /** The last signal snapshot the car sent, null before the first one. */
    var vehicleSnapshot by mutableStateOf<SignalSnapshot?>(null)
        private set

    /** Whether the API is reachable. Null means we have not checked yet. */
    var online by mutableStateOf<Boolean?>(null)
        private set
    var syncing by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        internal set
    var mode by mutableStateOf(ScreenMode.FULL)
        private set
    var message by mutableStateOf<UiMessage?>(null)
    var tab by mutableStateOf(Tab.HOME)
    var overlay by mutableStateOf<Overlay?>(null)
    var codeQuery by mutableStateOf<CodeQuery?>(null)

    /**
     * The off-switches from the server's control document; [AppControl.NONE]
     * until one is stored. Global, not per-vehicle.
     */
    var control by mutableStateOf(AppControl.NONE)
        private set
    /** Guards the control fetch against stacking up. */
    var checkingUpdate by mutableStateOf(false)
        private set

    /** The owner's own themes from local storage. */
    var ownThemes by mutableStateOf<List<ThemeSpec>>(emptyList())
        private set

    /** What the last Scan Tool read returned, and whether it failed. */
    var scanSnapshot by mutableStateOf<SignalSnapshot?>(null)
        private set
    var scanFailed by mutableStateOf(false)
        private set

    /** Whether the walkie shows this car to others nearby. Null = not chosen
     *  yet. */
    var walkieShow: Boolean? by mutableStateOf(
        odoApp.getSharedPreferences("walkie", 0).getString("show", null)?.let { it == "1" }
    )
        private set

    /** Who is near on the walkie right now, null while it is off. */
    var walkieNear by mutableStateOf<Near?>(null)
        private set

    /** Serialises [lookNear], so two refreshes of the near list never
     *  interleave. */
    private val nearLock = Mutex()

    /** Per-vehicle odometer units, stored in the "odo" preferences. */
    private val odoUnits by lazy {
        val store = odoApp.getSharedPreferences("odo", 0)
        OdoUnits({ store.getString(it, null) }, { k, v -> store.edit { putString(k, v) } })
    }

    /** Bumped on every unit change, so Compose readers of [odoMiles] recompose. */
    private var odoUnitsChanged by mutableIntStateOf(0)
    var savedQueryCodes by mutableStateOf<Set<String>>(emptySet())
        private set

    /** The started pairing, null when none is running. */
    var pairing by mutableStateOf<PairingStart?>(null)
        private set

    /** The pairing's state: "pending" until it ends as "claimed", "expired"
     *  or "failed". */
    var pairingState by mutableStateOf("pending")
        private set

    private var pairingJob: Job? = null
    private var loadedCatalogKey: String? = null
    private var liveTurn = 0
    var dashboardEntered = false

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * below every field that reloadLocal and sync write. If it moved above them, those fields
     * would be unset during the first load or reset right after it.
     */
    init {
        reloadLocal()
        sync()
    }

    /** The origin every "nearest" sort works from: the chosen city, resolved
     *  in the directory. Null when it does not resolve. */
    val origin get() = directory.city(prefs.centerCity)?.let { Origin(it.point, true, it.key) }

    /** Pick the origin city -- coordinates resolve from the directory at sort
     *  time, so none are stored. */
    fun chooseCity(key: String?) {
        repo.updatePrefs { it.copy(centerCity = key) }
        prefs = repo.prefs
    }

    /** Banners that come to the centre directory, open for this session. */
    val centerBanners get() = banners.filter {
        // Centre banners drop out when their centre is not in the loaded directory, so no shown
        // banner points at a missing centre.
        it.placements.contains("centers") && it.id !in closedBanners &&
            (it.action != "center" || directory.center(it.centerId) != null)
    }

    fun closeBanner(b: BannerAd) { closedBanners = closedBanners + b.id }

    /** Fire-and-forget report of a banner tap. */
    fun bannerTapped(b: BannerAd) {
        viewModelScope.launch(Dispatchers.IO) { repo.bannerTapped(b.id) }
    }

    /** Open the directory filtered to one service kind. */
    fun openCenters(service: String?) {
        centersService = service
        overlay = null
        tab = Tab.CENTERS
    }

    val activeMakeId get() = catalog?.model(catalog?.variant(activeVehicle?.variantId)?.modelId)?.makeId
    val headUnitVehicle: Vehicle? get() = vehicles.firstOrNull { it.id == prefs.headUnitVehicleId }

    /** Whether this runs on the car's own screen (Automotive OS). */
    val automotive get() = odoApp.automotive
    val language: String get() = repo.language()
    /**
     * Falls back to the first vehicle when the stored id is missing or deleted; null only when no
     * vehicles are stored.
     */
    val activeVehicle: Vehicle?
        get() = vehicles.firstOrNull { it.id == prefs.activeVehicleId } ?: vehicles.firstOrNull()
    val activeVariant: Variant? get() = catalog?.variant(activeVehicle?.variantId)

    /** Whether [tool] is not switched off by [control]. */
    fun shows(tool: ScreenTool) = !control.isOff(tool)

    /** The version the server requires, when this build is below it. */
    val mustUpdateTo: String? get() = control.mustUpdateTo(odoApp.versionName)
    /** The active variant's catalog themes, or the built-in one when there
     *  are none. */
    val catalogThemes: List<ThemeSpec> get() = catalog?.themesFor(activeVariant).orEmpty()
        .ifEmpty { listOf(BuiltInSignet) }
    /** Every theme a driver can pick: catalog themes first, then their own. */
    val availableThemes get() = catalogThemes + ownThemes
    /** The theme marked default, else the catalog's default, else the built-in one. */
    val defaultTheme get() = availableThemes.firstOrNull { it.isDefault }
        ?: catalog?.defaultTheme ?: BuiltInSignet
    /**
     * The visual theme -- the picked one, else [defaultTheme]. Never null.
     */
    val activeTheme get() = availableThemes.firstOrNull { it.id == prefs.themeId }
        ?: defaultTheme

    internal fun reloadLocal() {
        prefs = repo.prefs
        // The cache key is the hash of the stored raw manifest text, so the catalog is parsed
        // again only when that text changes. A null key with a catalog already loaded skips the
        // reload.
        val key = repo.catalogStorage.activeManifestRaw()?.hashCode()?.toString()
        // A null catalog always forces a load, even when the key matches, so a catalog still
        // missing is tried again on every reload.
        if (key != loadedCatalogKey || catalog == null) {
            val (c, m) = repo.loadCatalog()
            catalog = c; manifest = m
            loadedCatalogKey = key
        }
        vehicles = repo.vehicles()
        directory = repo.directory()
        banners = repo.banners()
        ownThemes = repo.ownThemes()
        aiPack = repo.aiPack()
        // Because activeVehicle falls back to the first vehicle, this branch runs whenever any
        // vehicle is stored.
        activeVehicle?.let { vehicle ->
            val cache = repo.events(vehicle.id)
            events = cache.events
            // A cached provider state wins over the one stored on the vehicle.
            provider = cache.provider ?: vehicle.provider
            log = repo.log(vehicle.id); records = repo.records(vehicle.id)
            expenses = repo.expenses(vehicle.id); documents = repo.documents(vehicle.id)
            val entries = repo.entries(vehicle.id)
            shift = RunningShift.of(entries)
            workLines = RunningShift.lines(entries).map { it.second }
            reminders = repo.reminders(vehicle.id)
            watchFor = repo.watchFor(vehicle.id)
            battery = repo.battery(vehicle.id)
        } ?: run {
            // live is cleared only here; with a vehicle present it is left for pollLive to update.
            events = emptyList(); provider = null; log = emptyList(); live = null
            shift = null; workLines = emptyList()
            records = emptyList(); expenses = emptyList(); documents = emptyList()
            reminders = null; battery = null; watchFor = emptyList()
        }
        entitlements = repo.entitlements()
        // Applied last on every reload, so a tool switched off in the stored document leaves the
        // screen after any local change.
        applyControl(repo.appControl())
    }

    /**
     * Apply a control document: move off any tab or overlay it makes
     * unreachable. Every application of the document goes through here.
     */
    private fun applyControl(c: AppControl) {
        // Each field is written only when it differs, so an unchanged document leaves the tab and
        // overlay as they are.
        if (c != control) control = c
        val t = ScreenTools.tab(c, tab)
        if (t != tab) tab = t
        val o = ScreenTools.overlay(c, overlay)
        if (o != overlay) overlay = o
        // A switched-off walkie that is running is stopped.
        if (c.isOff(ScreenTool.WALKIE) && Walkie.on) stopWalkie()
    }

    /** The blocking update screen's "check again" -- fetches, applies the
     *  document and reports the outcome. */
    fun checkUpdate() {
        // checkUpdate and refreshControl share this flag, so a manual check pressed during a
        // silent refresh returns without fetching.
        if (checkingUpdate) return
        checkingUpdate = true
        viewModelScope.launch {
            val fetched = withContext(Dispatchers.IO) { repo.refreshControl() }
            // The stored document is applied, not the fetch result, so a failed fetch still
            // re-applies the last stored one.
            applyControl(repo.appControl())
            checkingUpdate = false
            if (!fetched) {
                message = UiMessage(R.string.error_network)
            } else if (mustUpdateTo != null) {
                message = UiMessage(R.string.upd_still)
            }
        }
    }

    /** Silent control refresh when [Repo.controlDue] says one is due. At most
     *  one in flight. */
    private fun refreshControl() {
        if (checkingUpdate || !repo.controlDue()) return
        checkingUpdate = true
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repo.refreshControl() }
            applyControl(repo.appControl())
            checkingUpdate = false
        }
    }

    /** Network errors get a friendly message; everything else is worth saying
     *  plainly. */
    internal fun errorMessage(e: Throwable) = when (e) {
        is IOException -> UiMessage(R.string.error_network)
        is ApiException -> when (e.code) {
            "email_taken" -> UiMessage(R.string.error_email_taken)
            "sim_disabled" -> UiMessage(R.string.error_sim_disabled)
            "plan_required" -> UiMessage(R.string.error_plan_required)
            "invalid_credentials" -> UiMessage(R.string.error_invalid_credentials)
            // Not a generic failure: the action needs an account.
            "account_needed" -> UiMessage(R.string.join_title)
            "validation_failed" -> UiMessage(R.string.error_validation)
            else -> UiMessage(R.string.error_generic, e.code)
        }
        else -> UiMessage(R.string.error_generic, e.javaClass.simpleName)
    }

    /** Runs blocking [work] off the main thread, then reloads local state and
     *  calls [onDone]; a failure becomes [message]. */
    private fun io(showBusy: Boolean = true, onDone: () -> Unit = {}, work: () -> Unit) {
        viewModelScope.launch {
            if (showBusy) busy = true
            // runCatching inside the IO block catches the work's failure, so busy is cleared and
            // local state reloaded even when the work throws, showing whatever it had already
            // stored.
            val result = withContext(Dispatchers.IO) { runCatching { work() } }
            if (showBusy) busy = false
            reloadLocal()
            // onDone runs only after the work succeeded and after the reload, so a sync started
            // from it sees the new local state.
            result.onSuccess { onDone() }.onFailure { message = errorMessage(it) }
        }
    }

    fun sync() {
        if (syncing) return
        syncing = true
        viewModelScope.launch {
            val report = withContext(Dispatchers.IO) { syncReport(this@AppViewModel) }
            // A null report counts as offline.
            online = report?.ok ?: false
            reloadLocal()
            syncing = false
        }
    }

    fun poll() {
        // The control document first, so a switched-off tool goes before
        // anything else refreshes.
        refreshControl()
        val vehicle = activeVehicle
        // Unchecked reachability (null) also skips the poll, as do a running sync, a busy action
        // or having no vehicle.
        if (vehicle == null || syncing || busy || online != true) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repo.pollEvents(vehicle.id) }
            reloadLocal()
        }
    }

    /**
     * A fresh snapshot from the car. When it changed what is stored, the
     * derived state is read again from storage.
     */
    fun onVehicleSnapshot(s: SignalSnapshot, changed: Boolean) {
        vehicleSnapshot = s
        if (changed) {
            reloadLocal()
        }
    }

    internal val odoApp: VeltaNorApp get() = getApplication()

    /** Bind the head unit to [vehicleId], then sync the monitor service and
     *  ask the monitor for a reading. */
    fun bindHeadUnit(vehicleId: String?) {
        repo.bindHeadUnit(vehicleId)
        prefs = repo.prefs
        VehicleMonitorService.sync(odoApp)
        odoApp.monitor.kick()
    }

    /** The owner tapped a notification: open the inbox and report the open. */
    fun notificationTouched(id: String?) {
        // A missing or non-numeric id ends here, so nothing opens and nothing is reported.
        val n = id?.toLongOrNull() ?: return
        // The inbox opens only after setup and while the control document has not switched it off.
        // The open is reported either way.
        if (prefs.setupDone && shows(ScreenTool.INBOX)) overlay = Overlay.Inbox
        viewModelScope.launch(Dispatchers.IO) { repo.pushOpened(n) }
    }

    /** Remote push on/off. */
    fun setPush(on: Boolean) {
        viewModelScope.launch {
            // prefs is read back whether or not the call failed.
            runCatching { app.veltanor.car.data.setPush(this@AppViewModel, on) }
                .onFailure { message = errorMessage(it) }
            prefs = repo.prefs
        }
    }

    /** A Context in the app's chosen language, for text outside Compose. */
    internal fun localizedContext(): Context {
        val configuration = Configuration(odoApp.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        return odoApp.createConfigurationContext(configuration)
    }

    /**
     * The always-on monitor toggle. Storage first, service second, so the
     * service follows what is stored.
     */
    fun setBackgroundMonitor(on: Boolean) {
        repo.setBackgroundMonitor(on)
        prefs = repo.prefs
        VehicleMonitorService.sync(odoApp)
    }

    /** Save off the main thread, then reload local state; no [sync]. */
    fun saveDocument(d: CarDocument) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repo.saveDocument(d) }
            reloadLocal()
            message = UiMessage(R.string.cost_saved)
        }
    }

    fun deleteDocument(d: CarDocument) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repo.deleteDocument(d.vehicleId, d.id) }
            reloadLocal()
            message = UiMessage(R.string.doc_deleted)
        }
    }

    /**
     * Read the car's live figures. While there is no reading, only every
     * fifth call asks. Nothing is shown offline, for a stale reading, or when
     * the active vehicle changed meanwhile.
     */
    suspend fun pollLive() {
        val vehicle = activeVehicle
        // Only a known-offline state (false) clears the reading. While reachability is still
        // unchecked (null), the car is asked anyway.
        if (vehicle == null || online == false) { live = null; return }
        // With no reading held, only every fifth call asks: turns 0, 5 and 10 ask, and turns 1 to
        // 4 skip. The counter moves only while live is null; once a reading is held, every call
        // asks.
        if (live == null && liveTurn++ % 5 != 0) return
        val fresh = withContext(Dispatchers.IO) { repo.live(vehicle.id) }
        // The vehicle is checked again after the wait, so a reading for a vehicle switched away
        // from meanwhile is dropped. A reading that is not fresh also becomes null.
        live = fresh?.takeIf { it.fresh && activeVehicle?.id == vehicle.id }
    }

    /** The fares that keep appearing in this vehicle's own history -- see
     *  [RunningShift.usual]. Empty without a shift. */
    fun usualFares(): List<Long> = shift?.usual(workLines) ?: emptyList()

    /** Add a fare to the running shift. */
    fun addFare(amount: Long) {
        val vehicle = activeVehicle ?: return
        val current = shift ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repo.addFare(vehicle.id, current, amount, HomeLogic.nowIso()) }
            reloadLocal()
            message = UiMessage(R.string.sh_added)
        }
    }

    fun saveExpense(e: Expense) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repo.saveExpense(e) }
            reloadLocal()
            message = UiMessage(R.string.cost_saved)
        }
    }

    /** Read the car now. */
    fun startScan() {
        // Cleared first, so the previous result is not shown while this read runs.
        scanSnapshot = null; scanFailed = false
        odoApp.monitor.readNow { snapshot ->
            scanSnapshot = snapshot
            // A null snapshot marks the read as failed; only a real snapshot replaces
            // vehicleSnapshot and triggers a reload.
            scanFailed = snapshot == null
            snapshot?.let {
                vehicleSnapshot = it
                reloadLocal()
            }
        }
    }

    /** The walkie's remembered handle. */
    val walkieName: String get() = odoApp.getSharedPreferences("walkie", 0).getString("name", "") ?: ""

    /**
     * Start the walkie under [name] (a blank one becomes the anonymous
     * label). A signed-in user also passes the pair the repository hands out;
     * a guest starts without it.
     */
    fun startWalkie(name: String, code: String?) {
        // The name is stored as typed, blank included; the anonymous label replaces a blank only
        // at start.
        odoApp.getSharedPreferences("walkie", 0).edit { putString("name", name) }
        viewModelScope.launch {
            // Guests start without a relay or token; for a signed-in user, the repository's pair
            // supplies them as first and second.
            val relayTicket = if (prefs.userIsGuest) null else withContext(Dispatchers.IO) { repo.walkieTicket() }
            Walkie.start(
                odoApp,
                Settings(
                    name.ifBlank { odoApp.getString(R.string.wk_anon) }, code,
                    relay = relayTicket?.first, ticket = relayTicket?.second,
                    notice = odoApp.getString(R.string.wk_title),
                    noticeStop = odoApp.getString(R.string.wk_stop),
                ),
            )
        }
    }

    /** Stop the walkie and drop the near list. */
    fun stopWalkie() {
        Walkie.stop(odoApp)
        walkieNear = null
    }

    /** The head-unit car, else the active one, by make and model; empty when
     *  neither resolves. */
    val walkieCar: String
        get() {
            val car = headUnitVehicle ?: activeVehicle
            return car?.let { VehicleNaming.makeAndModel(catalog, it, language) }.orEmpty()
        }

    /**
     * Refresh the near list under [nearLock]. [show] is passed by the consent
     * flip so it wins over the stored choice; a call without it that finds
     * the lock taken skips.
     */
    suspend fun lookNear(show: Boolean? = null) {
        // A refresh without show skips when one is running. A refresh with show waits for the lock
        // instead, so the consent flip always gets a refresh of its own.
        if (show == null && nearLock.isLocked) return
        nearLock.withLock {
            if (!Walkie.on) { walkieNear = null; return }
            // An explicit show wins; otherwise the stored choice is used, and "not chosen yet"
            // counts as hidden.
            val visible = show ?: (walkieShow ?: false)
            val car = walkieCar
            walkieNear = withContext(Dispatchers.IO) { Walkie.near(visible, car) }
        }
    }

    /** Drop the near list. */
    fun forgetNear() { walkieNear = null }

    /** Store whether the walkie shows this car, then refresh the near list
     *  with the new choice. */
    fun setWalkieShow(on: Boolean) {
        // Stored as "1" or "0", the form walkieShow reads back at start. There, only "1" means
        // shown, and a missing key means not chosen.
        odoApp.getSharedPreferences("walkie", 0).edit { putString("show", if (on) "1" else "0") }
        walkieShow = on
        viewModelScope.launch { lookNear(on) }
    }

    /** Whether [vehicleId]'s odometer is shown in miles. */
    fun odoMiles(vehicleId: String?): Boolean {
        // Reading the counter registers it with Compose's snapshot tracking; the preference store
        // behind odoUnits is not observed.
        odoUnitsChanged // read so a unit change recomposes the caller
        return odoUnits.miles(vehicleId)
    }
    fun setOdoMiles(vehicleId: String?, miles: Boolean) {
        odoUnits.set(vehicleId, miles)
        // Bumped after the store write, so readers of odoMiles redraw with the new unit.
        odoUnitsChanged++
    }

    /** Whether this app reads the car itself (on Automotive OS). */
    val readsCar: Boolean get() = odoApp.automotive

    /** Ask the monitor for a reading now. */
    fun refreshVehicle() {
        odoApp.monitor.kick()
    }

    /**
     * Decided whenever an input that can flip the screen mode changes.
     */
    fun onDrivingInputs(inputs: DrivingInputs) {
        mode = DrivingPolicy.decide(inputs)
    }

    fun setLanguage(choice: String) {
        repo.updatePrefs { it.copy(language = choice) }
        prefs = repo.prefs
        sync()
    }
    fun finishSetup() {
        repo.updatePrefs { it.copy(setupDone = true) }
        prefs = repo.prefs
    }
    fun selectTheme(id: String?) { repo.updatePrefs { it.copy(themeId = id) }; prefs = repo.prefs }
    /** The reset control on the theme picker: the active catalog default. */
    fun restoreDefaultTheme() {
        // Restoring also resets night mode to "system", not only the theme.
        repo.updatePrefs { it.copy(themeId = null, nightMode = "system") }
        prefs = repo.prefs
    }
    fun setNightMode(mode: String) { repo.updatePrefs { it.copy(nightMode = mode) }; prefs = repo.prefs }
    fun setUiSounds(on: Boolean) { repo.updatePrefs { it.copy(uiSounds = on) }; prefs = repo.prefs }

    /** The active theme's tap sound, played only when [SoundPolicy] allows. */
    val themeSoundFile: File? get() = assetFile(activeTheme.tapSoundAssetId)
    fun playTapSound(preview: Boolean = false) {
        val file = themeSoundFile ?: return
        if (SoundPolicy.mayPlay(prefs.uiSounds, mode, true, preview)) uiSounds.play(file)
    }

    override fun onCleared() {
        uiSounds.release()
        super.onCleared()
    }

    /** Load the inbox. Surfaces failure as a visible, retryable state. */
    fun loadInbox() {
        // Only the failure flag is reset; the previous inbox stays visible while the new one
        // loads.
        inboxFailed = false
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { repo.notifications() } }
                .onSuccess { inbox = it }.onFailure {
                    inboxFailed = true
                    message = errorMessage(it)
                }
        }
    }

    fun setServerUrl(url: String) {
        // Surrounding spaces and trailing slashes are removed before storing. The stored token is
        // cleared along with the address change, so a token from the previous server is not kept.
        repo.updatePrefs { it.copy(serverUrl = url.trim().trimEnd('/'), token = null) }
        prefs = repo.prefs; sync()
    }

    fun addVehicle(v: Vehicle) {
        repo.saveVehicle(v)
        odoUnits.adopt(v.id)
        // Bumped after the store changes, so callers of odoMiles recompose with the new vehicle's
        // unit.
        odoUnitsChanged++
        repo.updatePrefs { it.copy(activeVehicleId = v.id, setupDone = true) }
        // reloadLocal runs first, so activeVehicle is already the added vehicle when the
        // background sync starts.
        overlay = null; tab = Tab.HOME; reloadLocal(); sync()
    }

    fun switchVehicle(id: String) {
        repo.updatePrefs { it.copy(activeVehicleId = id) }
        // The code query and the assistant exchange belong to the previous vehicle and are cleared
        // with the switch.
        codeQuery = null; assistantAnswer = null; assistantQuestion = null
        overlay = null; reloadLocal(); sync()
    }

    fun deleteVehicle(id: String) {
        repo.deleteVehicle(id); reloadLocal(); sync()
    }

    fun triggerSim(scenario: String) {
        val vehicle = activeVehicle ?: return
        overlay = null
        io { repo.triggerSim(vehicle.id, scenario) }
    }

    /** Redraws [server]'s explanation from the cached catalog when it is in
     *  another language or a fallback; otherwise, or without a definition,
     *  keeps it. */
    fun explanationFor(server: Explanation?): Explanation? = server?.let { e ->
        if (e.locale != language || e.translationStatus == "fallback") {
            // Without a catalog or a matching definition, the server's explanation is kept as it
            // is.
            catalog?.definition(e.definitionId)
                ?.let { Explanation.fromDefinition(it, language, e.matchLevel) } ?: e
        } else {
            e
        }
    }

    /** The AI pack's saved answer for [code], matched on the active
     *  powertrain. */
    fun savedAnswer(code: String?): SavedAnswer? {
        // The powertrain comes from the catalog variant, else from the vehicle's own stored
        // snapshot when the catalog lacks that variant.
        val powertrain = activeVariant?.powertrain ?: activeVehicle?.variantSnapshot?.powertrain
        return aiPack.answerFor(code, powertrain)
    }

    /** A history entry's explanation, redrawn from the cached catalog. */
    fun explanationForLog(e: LogEntry): Explanation? {
        // Null when there is no catalog or the definition is not in it; unlike explanationFor,
        // there is no server fallback.
        val definition = catalog?.definition(e.definitionId) ?: return null
        return Explanation.fromDefinition(definition, language, null)
    }

    /** Manual code search through the server. */
    fun explain(input: String, kind: String? = null, ecu: String? = null) {
        if (input.isBlank()) return
        val vehicle = activeVehicle
        viewModelScope.launch {
            busy = true
            // Uses the vehicle active at the call, even if the driver switches vehicles before the
            // answer arrives.
            val result = withContext(Dispatchers.IO) { runCatching { repo.explain(input, kind, vehicle, ecu) } }
            busy = false
            result
                .onSuccess { codeQuery = CodeQuery(input = input, kind = kind, ecu = ecu, result = it) }
                .onFailure { message = errorMessage(it) }
        }
    }

    /**
     * Whether [eventId]'s entry already sits in the log, so a second save
     * does not write a duplicate.
     */
    fun isEventSaved(eventId: String) = log.any { it.id == LogIds.forEvent(eventId) }

    fun saveEventToLog(ev: CarEvent) {
        val vehicle = activeVehicle ?: return
        val ex = explanationFor(ev.explanation)
        // The id is derived from the event id, so isEventSaved finds this entry and saving the
        // same event again reuses the same id.
        saveEntry(LogEntry(
            id = LogIds.forEvent(ev.id), vehicleId = vehicle.id, type = "code_explanation",
            occurredAt = ev.measuredAt ?: ev.receivedAt ?: HomeLogic.nowIso(),
            title = ex?.title ?: ev.rawText ?: ev.code, body = ex?.meaning ?: ev.rawText,
            code = ev.code, codeKind = ev.codeKind, eventId = ev.id,
            definitionId = ex?.definitionId, definitionVersion = ex?.definitionVersion,
            origin = ev.origin, simulated = ev.simulated, deviceId = prefs.deviceId,
        ))
    }

    fun saveLookupToLog(q: CodeQuery) {
        val vehicle = activeVehicle ?: return
        val ex = q.result.explanation
        // Lookups get a random id, so looking up the same code twice stores two entries.
        saveEntry(LogEntry(
            id = LogIds.random(), vehicleId = vehicle.id, type = "code_explanation",
            occurredAt = HomeLogic.nowIso(), title = ex?.title ?: q.result.normalizedCode,
            body = ex?.meaning, code = q.result.normalizedCode,
            codeKind = ex?.kind ?: q.kind, definitionId = ex?.definitionId,
            definitionVersion = ex?.definitionVersion, origin = "manual",
            simulated = ex?.simulated ?: false, deviceId = prefs.deviceId,
        ))
        // The normalized code is recorded, not the typed input, so callers must match against
        // result.normalizedCode.
        savedQueryCodes = savedQueryCodes + q.result.normalizedCode
    }

    /** A manual history note of the given [type]; a blank body is not
     *  stored. */
    fun addLogNote(type: String, title: String, body: String?) {
        val vehicle = activeVehicle ?: return
        saveEntry(LogEntry(
            id = LogIds.random(), vehicleId = vehicle.id, type = type,
            occurredAt = HomeLogic.nowIso(), title = title.trim(),
            body = body?.trim()?.takeIf { it.isNotEmpty() }, origin = "manual",
            deviceId = prefs.deviceId,
        ))
        overlay = null
    }

    private fun saveEntry(entry: LogEntry) {
        repo.saveLogEntry(entry)
        reloadLocal()
        sync()
    }

    fun deleteLog(entryId: String) {
        val vehicle = activeVehicle ?: return
        repo.deleteLogEntry(vehicle.id, entryId)
        overlay = null
        reloadLocal()
        sync()
    }

    fun saveRecord(record: ServiceRecord) {
        repo.saveRecord(record)
        overlay = null; tab = Tab.MAINTENANCE
        reloadLocal(); sync()
    }

    fun deleteRecord(id: String) {
        val vehicle = activeVehicle ?: return
        repo.deleteRecord(vehicle.id, id); overlay = null
        reloadLocal(); sync()
    }

    /** Resolve a possible duplicate pair, per [Repo.resolveDuplicate]. */
    fun resolveDuplicate(id: String, keep: Boolean) {
        val vehicle = activeVehicle ?: return
        repo.resolveDuplicate(vehicle.id, id, keep)
        // Keeping the entry leaves the overlay open; only discarding it closes the overlay.
        if (!keep) overlay = null
        reloadLocal(); sync()
    }

    fun updateOdometer(km: Double) {
        val vehicle = activeVehicle ?: return
        repo.updateOdometer(vehicle.id, km)
        reloadLocal(); sync()
    }

    /** Ask the assistant about the active vehicle; offline gets its own
     *  message. */
    fun ask(question: String) {
        val vehicle = activeVehicle ?: return
        val q = question.trim()
        if (q.isEmpty()) return
        viewModelScope.launch {
            busy = true
            val result = withContext(Dispatchers.IO) { runCatching { repo.ask(vehicle.id, q) } }
            busy = false
            reloadLocal()
            result
                .onSuccess {
                    assistantQuestion = q
                    assistantAnswer = it
                }
                .onFailure {
                    // An IOException here gets the assistant's own offline text instead of the
                    // generic network message from errorMessage.
                    message = if (it is IOException) UiMessage(R.string.assistant_offline) else errorMessage(it)
                }
        }
    }

    /** Request a one-shot handoff to the secure site. */
    fun requestHandoff() {
        // The previous handoff is dropped before asking, so the earlier one-shot handoff is not
        // shown while the new one loads.
        handoff = null
        handoffFailed = false
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { repo.webHandoff() } }
                .onSuccess { handoff = it }
                .onFailure {
                    handoffFailed = true
                    message = errorMessage(it)
                }
        }
    }

    fun clearHandoff() {
        handoff = null
        handoffFailed = false
    }

    /** Start a pairing and check its state every three seconds until it is
     *  claimed or expired. */
    fun startPairing() {
        // Cancelling first keeps a single polling loop; a restart while an old loop is waiting
        // would otherwise leave two running.
        pairingJob?.cancel()
        pairing = null
        pairingState = "pending"
        pairingJob = viewModelScope.launch {
            val started = withContext(Dispatchers.IO) { runCatching { repo.startPairing() } }
            val start = started.getOrElse {
                pairingState = "failed"
                message = errorMessage(it)
                return@launch
            }
            pairing = start
            while (true) {
                delay(3000L)
                // A failed state check yields null and keeps the loop going, as does any state not
                // listed below. The loop ends only on "claimed", "done", "expired" or
                // cancellation, and "done" counts the same as "claimed".
                when (withContext(Dispatchers.IO) { runCatching { repo.pollPairing(start) }.getOrNull() }) {
                    "claimed", "done" -> {
                        pairingState = "claimed"
                        reloadLocal()
                        sync()
                        return@launch
                    }
                    "expired" -> {
                        pairingState = "expired"
                        return@launch
                    }
                }
            }
        }
    }

    fun stopPairing() {
        // pairingState is left as it was; only startPairing sets it back to "pending".
        pairingJob?.cancel()
        pairingJob = null
        pairing = null
    }

    fun login(email: String, password: String) {
        // Only the email is trimmed; the password is passed as typed.
        io(onDone = { sync() }) { repo.login(email.trim(), password) }
    }

    fun register(email: String, password: String) {
        io(onDone = { sync() }) { repo.register(email.trim(), password, null) }
    }

    fun logout() {
        io(onDone = { sync() }) { repo.logout() }
    }

    /** Where a verified published asset lives; never a server-provided path. */
    fun assetFile(assetId: String?): File? = assetId?.let { repo.assetFile(manifest, it) }
    fun vehiclePhotoFile(sha: String?): File? = repo.vehiclePhotoFile(sha)

    /** The bundled fonts' licence text from the assets, or empty when it
     *  cannot be read. */
    fun licenseText(): String = runCatching {
        // Any failure opening or reading the asset yields an empty string.
        getApplication<Application>().assets.open("licenses/IBM-Plex-OFL.txt")
            .bufferedReader().use { it.readText() }
    }.getOrDefault("")
}

fun AppViewModel.setOverlay(o: Overlay?) { overlay = o }
fun AppViewModel.setMessage(m: UiMessage?) { message = m }
fun AppViewModel.setTab(t: Tab) { tab = t }
fun AppViewModel.setBusy(b: Boolean) { busy = b }
fun AppViewModel.setCentersService(s: String?) { centersService = s }
fun AppViewModel.setFocusCenterId(id: Int?) { focusCenterId = id }
