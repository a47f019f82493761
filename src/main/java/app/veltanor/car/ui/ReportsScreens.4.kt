package app.veltanor.car.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.veltanor.car.R

// Maps an expense category key to its localized label for the reports screens.
@Composable
fun expenseCategoryLabel(category: String): String = stringResource(
    when (category) {
        "maintenance"  -> R.string.exp_cat_maintenance
        "repair"       -> R.string.exp_cat_repair
        "tires"        -> R.string.exp_cat_tires
        "registration" -> R.string.exp_cat_registration
        "insurance"    -> R.string.exp_cat_insurance
        "fine"         -> R.string.exp_cat_fine
        "parking"      -> R.string.exp_cat_parking
        "wash"         -> R.string.exp_cat_wash
        "accessories"  -> R.string.exp_cat_accessories
        "charging"     -> R.string.exp_cat_charging
        "fuel"         -> R.string.exp_cat_fuel
        else           -> R.string.exp_cat_other
    }
)
