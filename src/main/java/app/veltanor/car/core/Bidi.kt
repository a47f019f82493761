package app.veltanor.car.core

object Bidi {
    // LRI/PDI written as `\u`-escapes so the marks stay visible in the source.
    private const val LRI = '\u2066'
    /**
     * Every LRI needs this closing PDI, or the isolate runs to paragraph end.
     */
    private const val PDI = '\u2069'

    /**
     * Wrap [s] in a Left-to-Right Isolate so an embedded LTR run keeps its internal order inside
     * an RTL line.
     */
    fun ltr(s: String): String = "$LRI$s$PDI"
}
