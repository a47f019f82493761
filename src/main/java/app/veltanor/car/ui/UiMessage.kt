package app.veltanor.car.ui

/** A string resource id with an optional argument. */
class UiMessage(val resId: Int, val arg: String? = null)
