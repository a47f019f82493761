/*
 * Renders the entry at a list index as a full-width card that shows its name and then its signs
 * text, passed to Muted with the body style; the item must be a WatchFor, or the cast throws.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.veltanor.car.core.WatchFor

class RemindersWatchItemContent(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val wf = items[index] as WatchFor
        OdoCard(Modifier.fillMaxWidth()) {
            // The name uses the section text style.
            Text(wf.name, style = Type.section)
            Muted(wf.signs, style = Type.body)
        }
    }
}
