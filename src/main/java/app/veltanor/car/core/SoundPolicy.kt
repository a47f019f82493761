package app.veltanor.car.core

/**
 * The sound-gating decision: a cue plays only when the active theme ships a sound pack, we're in
 * Full mode, and the user opted in (or it's a preview).
 */
object SoundPolicy {
    /**
     * Preview bypasses only the opt-in; it still needs a sound pack and Full mode.
     */
    fun mayPlay(
        enabled: Boolean,
        mode: ScreenMode,
        themeHasSound: Boolean,
        preview: Boolean = false,
    ): Boolean = themeHasSound && mode == ScreenMode.FULL && (enabled || preview)
}
