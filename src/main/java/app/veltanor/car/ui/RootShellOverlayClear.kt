/*
 * A callback that clears the shown overlay only when it is this instance's overlay.
 */
package app.veltanor.car.ui

internal class RootShellOverlayClear(
    private val vm: AppViewModel,
    private val overlay: Overlay,
) : Function0<Unit> {
    override fun invoke() {
        if (vm.overlay == overlay) vm.overlay = null
    }
}
