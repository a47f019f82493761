/*
 * A function object that ignores its argument and always returns null.
 */
package app.veltanor.car.ui

internal object ThemesFirstDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
