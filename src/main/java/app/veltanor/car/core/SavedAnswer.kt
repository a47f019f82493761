package app.veltanor.car.core

/** A stored answer keyed by [code], with whether it is approved. */
data class SavedAnswer(
  val code: String,
  val engine: String,
  val intent: String,
  val text: String,
  val approved: Boolean,
)
