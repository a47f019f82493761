package app.veltanor.car.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// TEMPORARY: not to be committed to main.
@Composable fun HomeScreen(model: AppViewModel) {}
@Composable fun MaintenanceScreen(model: AppViewModel) {}
@Composable fun LogScreen(model: AppViewModel) {}
@Composable fun EventDetailScreen(model: AppViewModel, eventId: String) {}
@Composable fun LogDetailScreen(model: AppViewModel, entryId: String) {}
@Composable fun AddLogScreen(model: AppViewModel, type: String) {}
@Composable fun RecordDetailScreen(model: AppViewModel, recordId: String) {}
@Composable fun AddRecordScreen(model: AppViewModel) {}
@Composable fun RemindersScreen(model: AppViewModel) {}
@Composable fun BatteryScreen(model: AppViewModel) {}
@Composable fun ReadingDetailScreen(model: AppViewModel) {}
@Composable fun GarageScreen(model: AppViewModel) {}
@Composable fun SimChooserScreen(model: AppViewModel) {}
@Composable fun SimBadge() {}
@Composable fun RecordRow(vm: AppViewModel, r: app.veltanor.car.core.ServiceRecord) {}
@Composable fun LogRow(vm: AppViewModel, e: app.veltanor.car.core.LogEntry) {}
@Composable fun ReminderRow(vm: AppViewModel, r: app.veltanor.car.core.Reminder) {}
