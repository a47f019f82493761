package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R

// Language picker: the language chips laid out in two spaced rows inside a column.
@Composable
internal fun LanguageChoice(vm: AppViewModel, onLanguageChange: (String) -> Unit) {
    // A chip is marked only when vm.prefs.language equals its code exactly, so any other stored
    // value leaves every chip unmarked.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        RowSpaced {
            // "system" goes to onLanguageChange like the language codes. Nothing here writes
            // prefs, so the marks follow vm.prefs.language.
            Chip(stringResource(R.string.lang_system), vm.prefs.language == "system", { onLanguageChange("system") })
            Chip(stringResource(R.string.lang_ar), vm.prefs.language == "ar", { onLanguageChange("ar") })
            Chip(stringResource(R.string.lang_en), vm.prefs.language == "en", { onLanguageChange("en") })
        }
        RowSpaced {
            Chip(stringResource(R.string.lang_ckb), vm.prefs.language == "ckb", { onLanguageChange("ckb") })
            Chip(stringResource(R.string.lang_fr), vm.prefs.language == "fr", { onLanguageChange("fr") })
            Chip(stringResource(R.string.lang_es), vm.prefs.language == "es", { onLanguageChange("es") })
        }
    }
}
