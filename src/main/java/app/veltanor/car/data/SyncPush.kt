package app.veltanor.car.data

/**
 * Not wrapped, so a repository exception reaches the caller unchanged.
 */
suspend fun syncPush(model: AppViewModel) {
    model.repo.syncPush()
}
