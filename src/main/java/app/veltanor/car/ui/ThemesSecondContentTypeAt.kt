/*
 * Turns a list index into the content type of the theme spec at that index.
 */
package app.veltanor.car.ui

internal class ThemesSecondContentTypeAt(
    private val contentType: (app.veltanor.car.core.ThemeSpec) -> Any?,
    private val items: List<app.veltanor.car.core.ThemeSpec>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
