package app.veltanor.car.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.veltanor.car.R
import app.veltanor.car.core.CarDocument
import app.veltanor.car.core.DocState
import java.time.LocalDate

// Badge with a label and colours taken from the document's expiry state.
@Composable
fun DocStatusBadge(d: CarDocument) {
    val p = LocalPalette.current
    // Read the date once and pass it to both calls so the label and colours judge the same day.
    val today = LocalDate.now()
    val left = d.daysLeft(today)
    val label = when {
        left == null -> stringResource(R.string.doc_no_expiry)
        // Zero gets its own text; negative values reach the expired plural with the sign flipped,
        // so -3 gives count 3.
        left == 0L -> stringResource(R.string.doc_expires_today)
        left > 0 -> pluralStringResource(R.plurals.doc_days_left, left.toInt(), left.toInt())
        else -> pluralStringResource(R.plurals.doc_expired_days, (-left).toInt(), (-left).toInt())
    }
    // Colours follow state, not left.
    val (bg, fg) = when (d.state(today)) {
        DocState.EXPIRED -> severityColors("stop_safely", p.night)
        DocState.DUE_SOON -> severityColors("check_soon", p.night)
        else -> p.accentSurface to p.onAccentSurface
    }
    Badge(label, bg, fg)
}

// Maps a document kind to its display label; unknown kinds fall back to "other".
@Composable
private fun documentKindLabel(kind: String): String = stringResource(
    when (kind) {
        "registration" -> R.string.doc_kind_registration
        "ownership" -> R.string.doc_kind_ownership
        "insurance" -> R.string.doc_kind_insurance
        "driving_license" -> R.string.doc_kind_driving_license
        "inspection" -> R.string.doc_kind_inspection
        else -> R.string.doc_kind_other_choice
    },
)
