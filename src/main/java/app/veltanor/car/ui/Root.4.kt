package app.veltanor.car.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.veltanor.car.R

/** First run: the welcome page with the language picker, then the
 *  full-screen account step; joining or skipping there finishes setup. */
@Composable
private fun SetupFlow(model: AppViewModel, function: (String) -> Unit) {
    // Step index: 0 is the welcome page, 1 the account step. rememberSaveable keeps it across
    // configuration changes and activity recreation, so the user stays on the same step.
    var state by rememberSaveable { mutableIntStateOf(0) }

    if (state == 0) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both columns use weight(1f), so the intro text and the language list each get half
            // the row's width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Logo(size = 64.dp)
                Text(stringResource(R.string.lang_title), style = Type.display)
                Text(stringResource(R.string.setup_welcome_body), color = LocalPalette.current.muted, style = Type.body)
                // Continue only moves to the account step. A language is applied as soon as its
                // chip is tapped, so this button has nothing to save.
                OdoButton(
                    text = stringResource(R.string.action_continue),
                    onClick = { state = 1 },
                    modifier = Modifier.widthIn(min = 280.dp),
                )
            }
            // The language list scrolls on its own because it can be taller than the screen.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OWN_LANGUAGE_NAMES.forEach { (code, label) ->
                    val selected = model.language == code
                    // Guarded so re-tapping the already-active language does nothing.
                    Chip(
                        text = label,
                        selected = selected,
                        onClick = { if (model.prefs.language != code) function(code) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    } else {
        // System back returns to the welcome page.
        BackHandler { state = 0 }
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The back arrow's path is picked by layout direction.
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            // Header: back action and logo.
            RowSpaced {
                // This tap does the same as the BackHandler above: it returns to the welcome page
                // without finishing setup.
                IconAction(
                    path = if (rtl) "M17.04 12.54 9.54 20.04Q9.42 20.13 9.29 20.19Q9.16 20.25 9 20.25Q8.7 20.25 8.47 20.03Q8.25 19.8 8.25 19.5Q8.25 19.34 8.31 19.21Q8.37 19.08 8.46 18.96L15.45 12L8.46 5.04Q8.37 4.92 8.31 4.79Q8.25 4.66 8.25 4.5Q8.25 4.2 8.47 3.97Q8.7 3.75 9 3.75Q9.16 3.75 9.29 3.81Q9.42 3.87 9.54 3.96L17.04 11.46Q17.13 11.58 17.19 11.71Q17.25 11.84 17.25 12Q17.25 12.16 17.19 12.29Q17.13 12.42 17.04 12.54Z" else "M15.54 18.96Q15.63 19.08 15.69 19.21Q15.75 19.34 15.75 19.5Q15.75 19.8 15.53 20.03Q15.3 20.25 15 20.25Q14.84 20.25 14.71 20.19Q14.58 20.13 14.46 20.04L6.96 12.54Q6.87 12.42 6.81 12.29Q6.75 12.16 6.75 12Q6.75 11.84 6.81 11.71Q6.87 11.58 6.96 11.46L14.46 3.96Q14.58 3.87 14.71 3.81Q14.84 3.75 15 3.75Q15.3 3.75 15.53 3.97Q15.75 4.2 15.75 4.5Q15.75 4.66 15.69 4.79Q15.63 4.92 15.54 5.04L8.55 12Z",
                    description = stringResource(R.string.action_back),
                    onClick = { state = 0 },
                )
                Logo(size = 40.dp)
            }
            // weight(1f) gives the account step all the height left below the header row.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Joining and skipping both call finishSetup, so either one ends first-run setup
                // in the same way.
                JoinAccount(model = model, onJoined = { model.finishSetup() }, onSkip = { model.finishSetup() })
            }
        }
    }
}
