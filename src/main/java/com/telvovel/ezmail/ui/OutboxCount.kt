/*
 * Forwards the active account's outbox count to the collector, or a single zero when no account is
 * active.
 */
package com.telvovel.ezmail.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Int>.emitOutboxCount(
    model: MailViewModel,
    activeAccountId: String?,
) {
    val flow = if (activeAccountId == null) {
        flowOf(0)
    } else {
        model.graph.repos[activeAccountId].db.dao().outboxCount()
    }
    // emitAll collects the chosen flow, so this call suspends until that flow completes.
    emitAll(flow)
}
