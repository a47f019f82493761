package app.veltanor.car.core

/** Notices to post and notices to cancel. */
class NoticePlan(val post: List<AlertNotice>, val cancel: List<String>)
