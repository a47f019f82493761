/*
 * Turns a list index into the key of the theme spec at that index.
 */
package app.veltanor.car.ui

internal class ThemesSecondKeyAt(
    private val key: (app.veltanor.car.core.ThemeSpec) -> Any,
    private val items: List<app.veltanor.car.core.ThemeSpec>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
