package app.veltanor.car.ui

import androidx.compose.runtime.Composable

// This excerpt of Root.kt holds the overlay page, which shows the screen for the current overlay.
////////////////////////////////
// Overlay pages
////////////////////////////////
@Composable
private fun OverlayPage(model: AppViewModel, overlay: Overlay) = when (overlay) {
    is Overlay.EventDetail -> EventDetailScreen(model, overlay.eventId)
    is Overlay.LogDetail -> LogDetailScreen(model, overlay.entryId)
    is Overlay.AddLog -> AddLogScreen(model, overlay.type)
    is Overlay.RecordDetail -> RecordDetailScreen(model, overlay.recordId)
    // Branches without "is" match a single object by equality, so they carry no id and their
    // screens get only the model.
    Overlay.AddRecord -> AddRecordScreen(model)
    Overlay.Reminders -> RemindersScreen(model)
    Overlay.Battery -> BatteryScreen(model)
    Overlay.Handoff -> HandoffScreen(model)
    Overlay.Pairing -> PairingScreen(model)
    Overlay.Inbox -> InboxScreen(model)
    Overlay.VehicleLink -> VehicleLinkScreen(model)
    Overlay.Finance -> FinanceScreen(model)
    Overlay.Documents -> DocumentsScreen(model)
    is Overlay.EditDocument -> EditDocumentScreen(model, overlay.id)
    is Overlay.AddExpense -> AddExpenseScreen(model, overlay.category)
    Overlay.Scan -> ScanScreen(model)
    Overlay.Walkie -> WalkieScreen(model)
    Overlay.ReadingDetail -> ReadingDetailScreen(model)
    Overlay.AddVehicle -> AddVehicleScreen(model)
    Overlay.Garage -> GarageScreen(model)
    Overlay.SimChooser -> SimChooserScreen(model)
    // There is no else branch and this when is the function's value, so every new Overlay kind
    // must get a screen here before it compiles.
    Overlay.Licenses -> LicensesScreen(model)
}
