package app.veltanor.car.data

import app.veltanor.car.Push
import app.veltanor.car.R
import app.veltanor.car.ui.AppViewModel
import app.veltanor.car.ui.UiMessage
import app.veltanor.car.ui.setMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setPush(model: AppViewModel, on: Boolean) {
    // The channel is set up before push is enabled, and only when switching on.
    if (on) Push.channel(model.odoApp, model.localizedContext())
    withContext(Dispatchers.IO) { model.repo.setPush(on) }
    // Reread after the write so the pushSent check sees the new state.
    model.prefs = model.repo.prefs
    // Push was switched on but nothing has been sent yet: tell the user.
    if (on && model.prefs.pushSent == null) model.setMessage(UiMessage(R.string.push_none))
}
