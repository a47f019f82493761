/*
 * Shows an update prompt in two columns. The left column says the installed version must be
 * replaced by the version in `to` and offers a retry through vm.checkUpdate. The right column
 * shows where to get the update when the control layer supplies a store address. Whether storeCar
 * is null decides both the extra hint on the left and whether the right side shows a QR code or a
 * no-store message. Failed launches report through vm.setMessage rather than crashing.
 */
package app.veltanor.car.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.AppControl
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.Versions

@Composable
fun UpdateScreen(vm: AppViewModel, to: String) {
    val context = LocalContext.current
    // Read once per composition; null means there is no store address to offer, which switches
    // both columns to their no-store form.
    val storeCar: String? = vm.control.storeCar

    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1.25f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Logo(size = 56.dp)
            Text(stringResource(R.string.upd_title), style = Type.display)
            // Both version strings are wrapped with Bidi.ltr so they keep left-to-right order when
            // placed inside a right-to-left translation.
            Text(
                stringResource(R.string.upd_body, Bidi.ltr(Versions.own(vm.odoApp.versionName)), Bidi.ltr(to)),
                style = Type.body,
            )
            Muted(stringResource(R.string.upd_safe), style = Type.body)
            if (storeCar != null) {
                Muted(stringResource(R.string.upd_how), style = Type.body)
            }
            RowSpaced {
                // The store button is switched off.
                if (false) {
                    OdoButton(stringResource(R.string.upd_store_open), {
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }.onFailure { vm.setMessage(UiMessage(R.string.upd_store_failed)) }
                    })
                }
                // Disabled while vm.checkingUpdate is true, so a second check cannot be started
                // while one is still running.
                OdoButton(stringResource(R.string.upd_retry), { vm.checkUpdate() }, primary = true, enabled = !vm.checkingUpdate)
            }
        }

        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (storeCar == null) {
                Text(stringResource(R.string.upd_no_store), style = Type.section, textAlign = TextAlign.Center)
            } else {
                // With fill set to false, the QR code may shrink into the space left by the text
                // below it but is not stretched to fill that space.
                QrImage(storeCar, modifier = Modifier.weight(1f, fill = false))
                Muted(stringResource(R.string.upd_where), style = Type.body)
                // The address text is forced to left-to-right direction and limited to two lines,
                // whatever the layout direction of the screen.
                Text(
                    AppControl.shownAddress(storeCar),
                    style = Type.title.copy(textDirection = TextDirection.Ltr),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The open-here button is left out when vm.automotive is true.
                if (!vm.automotive) {
                    OdoButton(stringResource(R.string.upd_open_here), {
                        // runCatching catches a failed startActivity, such as when no app handles
                        // the URI, and shows upd_open_failed instead. The NEW_TASK flag lets the
                        // activity start from this context.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeCar)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            .onFailure { vm.setMessage(UiMessage(R.string.upd_open_failed)) }
                    }, primary = false)
                }
            }
        }
    }
}
