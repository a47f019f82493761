package app.veltanor.car.core

/**
 * The tool shelf. `key` is the on-screen tile name; tools without a tile have a null key.
 */
enum class ScreenTool(val key: String?) {
    RECORDS("records"),
    REMINDERS("reminders"),
    BATTERY("battery"),
    ASSISTANT("assistant"),
    DOCUMENTS("documents"),
    FINANCE("finance"),
    EXPENSES("expenses"),
    /**
     * Keys can differ from enum names, so match tiles by key.
     */
    FUEL("tank"),
    SHIFT("work"),
    SCAN("obd"),
    WALKIE("walkie"),
    INBOX("inbox"),
    HOME(null),
    LOG(null),
    CENTERS(null),
    CODE(null),
    CAPABILITIES(null),
    THEMES(null),
    SETTINGS(null),
    GARAGE(null),
    ACCOUNT(null),
    VEHICLE_LINK(null),
    HANDOFF(null),
    ALERTS(null),
    ;

    /**
     * Recomputed on every read and skips null keys, so tile-less tools never appear.
     */
    companion object {
        /** Keys of all tools that have one, in declaration order. */
        val keys: Set<String>
            get() = values().mapNotNull { it.key }.toSet()
    }
}
