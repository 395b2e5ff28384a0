package com.telvovel.ezmail.core

/**
 * Pure, OS-free sync policy: the [SyncInterval] → [SyncPlan] mapping and the "should I check on
 * open?" decision.
 */
object SyncSchedule {
    /**
     * WorkManager runs no periodic job more often than this. Intervals at/above it use a
     * periodic plan; shorter ones chain one-shots.
     */
    const val WORKMANAGER_MIN_PERIOD_MINUTES = 15L

    /** The unique-work name for sync work. */
    const val UNIQUE_WORK = "ezmail-sync"

    /**
     * The strategy for [i]. [SyncInterval.OFF] cancels outright. A positive minutes value picks
     * a one-shot chain under the floor and a periodic plan at/above it; the flex window is a third
     * of the interval, at least 5 minutes.
     */
    fun plan(i: SyncInterval): SyncPlan = when {
        // OFF must be tested before the floor check; zero is below 15 and would otherwise become a
        // zero-delay one-shot chain.
        i.minutes == 0 -> SyncPlan.Cancel
        // M5 and M10 land here. From M15 up the plan is periodic: M30 repeats every 30 with flex
        // 30 / 3 = 10, and M15 gets 15 / 3 = 5, equal to the minimum.
        i.minutes < WORKMANAGER_MIN_PERIOD_MINUTES ->
            SyncPlan.OneShotChain(i.minutes.toLong())
        else -> SyncPlan.Periodic(
            repeatMinutes = i.minutes.toLong(),
            flexMinutes = maxOf(5L, i.minutes / 3L),
        )
    }

    /**
     * The delay for the next chained one-shot, or null when [current] is not a chained interval
     * (Off or at/above the 15-minute floor).
     */
    fun nextChainDelay(current: SyncInterval): Long? =
        (plan(current) as? SyncPlan.OneShotChain)?.delayMinutes

    /**
     * Whether opening the app should fetch anew: true once at least [minGapMs] (default one
     * minute) has passed since the last check. The caller passes the current time as [nowMs].
     */
    fun shouldCheckOnOpen(nowMs: Long, lastCheckMs: Long, minGapMs: Long = 60_000L): Boolean =
        nowMs - lastCheckMs >= minGapMs
}
