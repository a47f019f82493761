package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.Vehicle

/** Top-bar vehicle chip: no vehicle → add-vehicle overlay; otherwise the garage overlay. */
private fun topBarOverlay(model: AppViewModel, vehicle: Vehicle?) {
    model.setOverlay(if (vehicle == null) Overlay.AddVehicle else Overlay.Garage)
}

@Composable
fun syncErrorText(s: String?): String = when {
    // A null code means there is no error, so the result is an empty string rather than a message.
    s == null -> ""
    s == "network" -> stringResource(R.string.sync_error_network)
    s == "client_too_old" -> stringResource(R.string.sync_error_client_too_old)
    // Null is checked first so the later branches can use s as non-null. Exact codes come before
    // the "catalog_" prefix test. Any unknown code is shown raw inside the generic message,
    // wrapped by Bidi.ltr.
    s.startsWith("catalog_") -> stringResource(R.string.sync_error_catalog)
    else -> stringResource(R.string.sync_error_generic, Bidi.ltr(s))
}

@Composable
fun OverlayScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 14dp gap separates the header row from each child that content adds to this Column.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Back arrow path, mirrored for right-to-left layouts
            IconAction(
                if (LocalLayoutDirection.current == LayoutDirection.Rtl)
                    "M17.04 12.54 9.54 20.04Q9.42 20.13 9.29 20.19Q9.16 20.25 9 20.25Q8.7 20.25 8.47 20.03Q8.25 19.8 8.25 19.5Q8.25 19.34 8.31 19.21Q8.37 19.08 8.46 18.96L15.45 12L8.46 5.04Q8.37 4.92 8.31 4.79Q8.25 4.66 8.25 4.5Q8.25 4.2 8.47 3.97Q8.7 3.75 9 3.75Q9.16 3.75 9.29 3.81Q9.42 3.87 9.54 3.96L17.04 11.46Q17.13 11.58 17.19 11.71Q17.25 11.84 17.25 12Q17.25 12.16 17.19 12.29Q17.13 12.42 17.04 12.54Z"
                else
                    "M15.54 18.96Q15.63 19.08 15.69 19.21Q15.75 19.34 15.75 19.5Q15.75 19.8 15.53 20.03Q15.3 20.25 15 20.25Q14.84 20.25 14.71 20.19Q14.58 20.13 14.46 20.04L6.96 12.54Q6.87 12.42 6.81 12.29Q6.75 12.16 6.75 12Q6.75 11.84 6.81 11.71Q6.87 11.58 6.96 11.46L14.46 3.96Q14.58 3.87 14.71 3.81Q14.84 3.75 15 3.75Q15.3 3.75 15.53 3.97Q15.75 4.2 15.75 4.5Q15.75 4.66 15.69 4.79Q15.63 4.92 15.54 5.04L8.55 12Z",
                stringResource(R.string.action_back),
                onBack,
            )
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = Type.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            actions()
            // This 48dp spacer is always added, even when actions are supplied, so the trailing
            // end always keeps that fixed gap.
            Spacer(Modifier.width(48.dp))
        }
        content()
    }
}
