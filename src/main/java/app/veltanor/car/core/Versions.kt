package app.veltanor.car.core

import kotlin.text.Regex

object Versions {

    private val SHAPE = Regex("\\d{1,9}\\.\\d{1,9}\\.\\d{1,9}")

    fun isVersion(v: String): Boolean = SHAPE.matches(v)

    /**
     * The release a version string names, without its build suffix: "0.3.7" for "0.3.7-debug-1".
     */
    fun own(versionName: String): String = versionName.substringBefore('-').trim()

    /**
     * True when [a] is an older release than [b]; false when either does not read as a version.
     */
    fun older(a: String, b: String): Boolean {
        if (!isVersion(a) || !isVersion(b)) return false
        val x = a.split('.').map { it.toInt() }
        val y = b.split('.').map { it.toInt() }
        for (i in 0 until 3) if (x[i] != y[i]) return x[i] < y[i]
        return false
    }
}
