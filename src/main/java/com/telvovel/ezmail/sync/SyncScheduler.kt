package com.telvovel.ezmail.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.telvovel.ezmail.core.SyncInterval
import com.telvovel.ezmail.core.SyncPlan
import com.telvovel.ezmail.core.SyncSchedule
import java.util.concurrent.TimeUnit

/**
 * Owns the WorkManager unique-work names and translates a pure [SyncPlan] into
 * actual enqueued work. Two unique names, two policies:
 *  - "PERIODIC" uses `UPDATE` (non-destructive) when the plan is periodic.
 *  - "CHAIN" is started with `REPLACE` and each later hop defaults to
 *    `APPEND_OR_REPLACE`; the cancel path removes both.
 */
class SyncScheduler(private val context: Context) {

    /**
     * WorkManager.getInstance is looked up again on each access rather than held in a field.
     */
    private val wm: WorkManager get() = WorkManager.getInstance(context)

    private val net: Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Reconcile WorkManager with the user's chosen interval. */
    fun apply(interval: SyncInterval) {
        when (val plan = SyncSchedule.plan(interval)) {
            SyncPlan.Cancel -> {
                wm.cancelUniqueWork(PERIODIC)
                wm.cancelUniqueWork(CHAIN)
            }
            is SyncPlan.Periodic -> {
                // Only one scheduling mode may be active; drop any pending chain hop before
                // switching to periodic.
                wm.cancelUniqueWork(CHAIN)
                val req = PeriodicWorkRequestBuilder<SyncWorker>(
                    plan.repeatMinutes, TimeUnit.MINUTES,
                    plan.flexMinutes, TimeUnit.MINUTES,
                )
                    .setConstraints(net)
                    .addTag(TAG)
                    .build()
                // UPDATE changes the existing periodic work in place instead of cancelling it, so
                // an unchanged plan keeps its running schedule.
                wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, req)
            }
            is SyncPlan.OneShotChain -> {
                // Stop the periodic work so only the chain polls.
                wm.cancelUniqueWork(PERIODIC)
                // REPLACE discards any queued hop so the new delay takes effect immediately.
                scheduleNextInChain(plan.delayMinutes, ExistingWorkPolicy.REPLACE)
            }
        }
    }

    /**
     * Re-arm the next poll of the chain. Called by [SyncWorker] (tagged input
     * [SyncWorker.KEY_CHAIN]) so the chain self-perpetuates between runs.
     * [policy] defaults to `APPEND_OR_REPLACE`; [apply] passes `REPLACE` to
     * start a fresh chain.
     */
    fun scheduleNextInChain(
        delayMinutes: Long,
        policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE,
    ) {
        val next = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .setConstraints(net)
            .addTag(TAG)
            .setInputData(workDataOf(SyncWorker.KEY_CHAIN to true))
            .build()
        // The caller is usually the running chain hop. REPLACE would cancel that running worker,
        // while APPEND_OR_REPLACE queues the next hop behind it.
        wm.enqueueUniqueWork(CHAIN, policy, next)
    }

    /**
     * Expedite an outbox flush: a one-shot, `CONNECTED`-constrained run with
     * `REPLACE` (latest "send" intent wins) and exponential backoff. The worker
     * runs in outbox-only mode, so it neither fetches mail nor re-arms the
     * interval chain.
     */
    fun kickOutbox() {
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(net)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setInputData(workDataOf(SyncWorker.KEY_OUTBOX_ONLY to true))
            .addTag(TAG)
            .build()
        // A newer flush request replaces a pending or running one, so at most one outbox flush is
        // queued.
        wm.enqueueUniqueWork(OUTBOX, ExistingWorkPolicy.REPLACE, req)
    }

    companion object {
        const val PERIODIC = "ezmail-sync-periodic"
        const val CHAIN = "ezmail-sync-chain"
        const val OUTBOX = "ezmail-outbox"
        const val TAG = "ezmail"
    }
}
