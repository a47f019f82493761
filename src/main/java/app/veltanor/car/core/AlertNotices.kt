package app.veltanor.car.core

/** Plans which alert notifications to post and which cleared ones to withdraw. */
object AlertNotices {

    /**
     * One notice per alert or dtc event that has not been cleared, titled from the matching shown
     * event when there is one, plus the cleared keys that no longer have an event behind them.
     */
    fun plan(events: List<HeadUnitEvent>, shown: List<CarEvent>): NoticePlan {
        // An alert or dtc whose key appears here gets no notice, and the key is also a candidate
        // for withdrawal.
        val clearedKeys = events.filter { it.type == "cleared" }.mapNotNull { it.clearedEventKey }
        val byId = shown.associateBy { it.id }
        val values = events
            .filter { (it.type == "alert" || it.type == "dtc") && it.eventKey !in clearedKeys }
            .map { event ->
                val explained = byId[HeadUnitOutbox.localId(event.eventKey)]
                AlertNotice(
                    tag = event.eventKey,
                    title = explained?.explanation?.title,
                    // The shown event's code first, then the event's own, then the one its signal maps to.
                    code = explained?.code
                        ?: event.code
                        ?: event.signal?.let { VehicleRules.CODES[it] },
                    urgency = explained?.explanation?.urgency,
                )
            }
        // Cleared keys whose event is no longer in the list.
        val stale = clearedKeys.filter { tag -> events.none { it.eventKey == tag } }
        return NoticePlan(values, stale)
    }
}
