package app.veltanor.car.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.walkie.Room

// Walkie setup: name field, open/room mode chips, room code entry and the start button.
// The start button requests the radio permissions first; the walkie starts from the result callback.
@Composable
private fun Setup(model: AppViewModel) {
    var name by rememberSaveable { mutableStateOf(model.walkieName) }
    var useRoom by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    // The walkie only starts from this callback, after the permission dialog returns. The name,
    // room choice and start all happen here rather than in the button's onClick.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The name is trimmed only when committed, so the field keeps leading or trailing spaces
        // while the user types.
        model.walkieName = name.trim(); model.commitWalkieName()
        if (useRoom) Prefs.saveWalkieRoom(model.ctx, Room.clean(code)) else Prefs.clearWalkieRoom(model.ctx)
        model.startWalkie(if (useRoom) Room.clean(code) else null)
    }

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OdoField(name, { name = it.take(20) }, stringResource(R.string.wk_name), Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Chip(stringResource(R.string.wk_open), !useRoom, { useRoom = false }, Modifier.weight(1f))
                Chip(stringResource(R.string.wk_room), useRoom, { useRoom = true }, Modifier.weight(1f))
            }
            Muted(stringResource(if (useRoom) R.string.wk_room_body else R.string.wk_open_body), style = Type.body)
            if (useRoom) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The input is cleaned before take(8), so the 8-character cap applies to the
                // cleaned code. The start button is enabled only when that code is exactly 8
                // characters long.
                OdoField(code, { code = Room.clean(it).take(8) }, stringResource(R.string.wk_code), Modifier.weight(1f), mono = true)
                OdoButton(stringResource(R.string.wk_new), { code = Room.newCode() }, primary = false)
            }
            OdoButton(stringResource(R.string.wk_start), {
                val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
                // BLUETOOTH_SCAN, BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE are runtime
                // permissions only from API 31 (S).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    perms.add(Manifest.permission.BLUETOOTH_SCAN)
                    perms.add(Manifest.permission.BLUETOOTH_CONNECT)
                    perms.add(Manifest.permission.BLUETOOTH_ADVERTISE)
                }
                // NEARBY_WIFI_DEVICES and POST_NOTIFICATIONS exist only from API 33 (TIRAMISU).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
                    perms.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                // Location is requested on every version. Before API 31, Bluetooth scanning
                // depends on location permission.
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
                perms.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                launcher.launch(perms.toTypedArray())
            }, Modifier.fillMaxWidth(), enabled = !useRoom || code.length == 8)
        }
        OdoCard(Modifier.weight(1f).fillMaxHeight(), content = {
            Text("[ walkie ]", style = Type.card.copy(color = Palette.Muted))
            Text("No service, no internet, no account.", style = Type.distance, color = Palette.Text)
            Text("Open wire for the convoy, or an eight-character room code so two people can talk without hearing the squad.", style = Type.body, color = Palette.Muted)
        })
    }
}
