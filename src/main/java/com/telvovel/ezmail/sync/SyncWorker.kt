package com.telvovel.ezmail.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkerParameters
import com.telvovel.ezmail.graph
import com.telvovel.ezmail.core.SyncSchedule

/**
 * Syncs every account (or, in outbox-only mode, only flushes each outbox),
 * notifies each account's new mail with that account's identity, and closes
 * the connections afterwards.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val graph = applicationContext.graph
        val outboxOnly = inputData.getBoolean(KEY_OUTBOX_ONLY, false)
        var retryNeeded = false
        for (account in graph.accounts.accounts.value) {
            val repo = graph.repos.get(account.id)
            if (outboxOnly) {
                try {
                    repo.flushOutbox()
                    // A pass that is still offline stops without throwing and leaves mail queued.
                    if (repo.db.dao().outbox().isNotEmpty()) retryNeeded = true
                } catch (e: Throwable) {
                    retryNeeded = true
                }
            } else {
                val result = repo.sync()
                if (result.error?.retryable == true) retryNeeded = true
                // Pass the account identity so the notification belongs to this account.
                graph.notifier.notifyNewMail(account, result.newMail)
            }
            // A failure while closing must not abort the loop over the remaining accounts.
            runCatching { repo.closeConnection() }
        }
        // Outbox-only runs fetch no mail, so they leave the last-check time unchanged.
        if (!outboxOnly) graph.settings.lastCheckMs = System.currentTimeMillis()
        // Self-perpetuating chain: re-arm the next hop.
        if (inputData.getBoolean(KEY_CHAIN, false)) {
            // A null delay means no next hop, so the chain ends here.
            SyncSchedule.nextChainDelay(graph.settings.interval)?.let {
                graph.scheduler.scheduleNextInChain(it, ExistingWorkPolicy.APPEND_OR_REPLACE)
            }
        }
        // Retry is returned only in outbox-only mode, using the exponential backoff that
        // kickOutbox sets.
        return if (outboxOnly && retryNeeded) Result.retry() else Result.success()
    }

    companion object {
        const val KEY_CHAIN = "chain"
        const val KEY_OUTBOX_ONLY = "outbox_only"
    }
}
