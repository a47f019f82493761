package app.veltanor.car.data

/**
 * Not wrapped, so a repository exception reaches the caller unchanged.
 */
suspend fun startWalkieTicket(model: AppViewModel): Pair<String, String> =
    model.repo.walkieTicket()
