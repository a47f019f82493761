/*
 * Chooses the top-level surface from the screen mode, setup state and overlay.
 */
package app.veltanor.car.ui

import app.veltanor.car.core.ScreenMode

object ScreenGate {
    /**
     * Order matters: restricted mode beats unfinished setup, which beats any overlay.
     */
    fun surface(mode: ScreenMode, setupDone: Boolean, overlay: Overlay?): Surface = when {
        mode == ScreenMode.RESTRICTED -> Surface.RESTRICTED_ONLY
        !setupDone                   -> Surface.SETUP
        overlay != null              -> Surface.OVERLAY
        else                         -> Surface.TAB
    }
    /**
     * Every mode other than FULL returns false.
     */
    fun allowsDetail(mode: ScreenMode): Boolean = mode == ScreenMode.FULL
}
