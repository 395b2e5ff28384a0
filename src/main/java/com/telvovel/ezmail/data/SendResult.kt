package com.telvovel.ezmail.data

/** Outcome of an attempted send: sent now, or held in the outbox for retry. */
sealed interface SendResult {
    data object Sent : SendResult
    /**
     * The message stays in the outbox; reason says why.
     */
    data class Queued(val reason: String) : SendResult
}
