package app.veltanor.car.ui

import androidx.compose.runtime.MutableState

// Click handler for one kind chip: selects that kind.
internal class CodeScreenChipAction(
    private val k: String,
    private val kind: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        kind.value = k
    }
}
