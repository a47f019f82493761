/*
 * Draws one vehicle card in a lazy list from the item at the given index. It reads the active
 * vehicle from the view model to choose between a badge and a switch button. The text column shows
 * the title, description, an optional archived-variant note and the vin when present.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.veltanor.car.R
import app.veltanor.car.core.Vehicle

// Item content for 'items(vehicles) { ... }': a card per vehicle with switch and delete actions.
internal class GarageScreenVehicleItem(
    private val items: List<Vehicle>,
    private val vm: AppViewModel,
    private val deleteId: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val v = items[index]
        // Compares by id, so a null active vehicle leaves every card inactive.
        val active = v.id == vm.activeVehicle?.id
        OdoCard(Modifier.fillMaxWidth()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the text column take whatever width the badge or buttons leave,
                // and ellipsis keeps a long title on one line.
                Column(Modifier.weight(1f)) {
                    Text(
                        vehicleTitle(vm, v),
                        style = Type.section,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Muted(vehicleDescription(vm, v))
                    if (isArchivedVariant(vm, v)) Muted(stringResource(R.string.variant_archived_note))
                    // A null or blank vin shows nothing; for example, "  " is skipped.
                    v.vin?.takeIf { it.isNotBlank() }?.let { CodeText(it, style = Type.small) }
                }
                // Exactly one of badge or switch button appears. The switch lambda is remembered
                // per view model and vehicle.
                if (active) ToneBadge(stringResource(R.string.garage_active))
                else OdoButton(
                    stringResource(R.string.garage_switch),
                    onClick = remember(vm, v) { { vm.switchVehicle(v.id) } },
                    modifier = Modifier.widthIn(max = 320.dp),
                )
                // Delete appears on every card, including the active one. Tapping it only writes
                // this vehicle's id into the shared deleteId state.
                OdoButton(
                    stringResource(R.string.action_delete),
                    onClick = remember(deleteId, v) { { deleteId.value = v.id } },
                    primary = false,
                )
            }
        }
    }
}
