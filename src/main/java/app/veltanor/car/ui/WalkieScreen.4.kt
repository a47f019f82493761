package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import org.json.JSONObject

@Composable
private fun ShowAsk(model: AppViewModel) {
    val p = LocalPalette.current
    val walkieCar = model.walkieCar
    // Tapping outside the dialog or pressing back calls setWalkieShow(false), the same as the no
    // button, so every way of closing passes an answer.
    AlertDialog(
        onDismissRequest = { model.setWalkieShow(false) },
        confirmButton = {
            OdoButton(stringResource(R.string.wk_show_yes), { model.setWalkieShow(true) })
        },
        dismissButton = {
            OdoButton(stringResource(R.string.wk_show_no), { model.setWalkieShow(false) }, primary = false)
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.wk_show_ask), style = Type.body)
                // The car line is only shown once a car name is known
                if (walkieCar.isNotEmpty()) {
                    // The car name is passed as the format argument of wk_my_car.
                    Muted(stringResource(R.string.wk_my_car, walkieCar), style = Type.body)
                }
            }
        },
        containerColor = p.card,
        textContentColor = p.text,
    )
}

@Composable
private fun Status(model: AppViewModel, st: JSONObject, live: Boolean, modifier: Modifier) {
    // st and live are handed to statusCardContent unchanged; this wrapper only adds the card and
    // its 18 dp padding.
    OdoCard(modifier = modifier, padding = PaddingValues(18.dp)) {
        statusCardContent(model, st, live)
    }
}
