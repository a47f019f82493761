/*
 * A closed set of overlay screens: screens without arguments are singleton objects and screens
 * needing an argument are data classes, so a when over Overlay can be exhaustive.
 */
package app.veltanor.car.ui

/**
 * Screens that can be shown over the main shell.
 */
sealed class Overlay {
    object SimChooser : Overlay()
    object Pairing : Overlay()
    object Handoff : Overlay()
    object Scan : Overlay()
    object ReadingDetail : Overlay()
    /**
     * Data class equality means two LogDetail values with the same entryId are equal.
     */
    data class LogDetail(val entryId: String) : Overlay()
    object Reminders : Overlay()
    data class AddLog(val type: String) : Overlay()
    object Garage : Overlay()
    object AddVehicle : Overlay()
    data class AddExpense(val category: String) : Overlay()
    object Finance : Overlay()
    object VehicleLink : Overlay()
    object Inbox : Overlay()
    object Walkie : Overlay()
    data class EventDetail(val eventId: String) : Overlay()
    object AddRecord : Overlay()
    data class RecordDetail(val recordId: String) : Overlay()
    object Licenses : Overlay()
    object Battery : Overlay()
    object Documents : Overlay()
    /**
     * The id is nullable, so handlers must cover null.
     */
    data class EditDocument(val id: String?) : Overlay()
}
