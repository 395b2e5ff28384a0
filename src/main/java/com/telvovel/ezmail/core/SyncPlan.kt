package com.telvovel.ezmail.core

/** The OS-free recipe for how/when the next sync runs, as chosen by [SyncSchedule.plan]. */
sealed interface SyncPlan {
    /** A recurring job every [repeatMinutes], with a flex window of [flexMinutes]. */
    data class Periodic(val repeatMinutes: Long, val flexMinutes: Long) : SyncPlan

    /**
     * A chain of one-shots, each [delayMinutes] out. Used for intervals shorter than
     * WorkManager's 15-minute periodic floor.
     */
    data class OneShotChain(val delayMinutes: Long) : SyncPlan

    /** No background polling. */
    data object Cancel : SyncPlan
}
