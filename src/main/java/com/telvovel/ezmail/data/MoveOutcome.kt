/*
 * Result of a batched move, holding what undoMove needs to reverse it.
 */
package com.telvovel.ezmail.data

import com.telvovel.ezmail.core.MailError

/**
 * moved maps source uid to target uid, or null when unknown.
 */
data class MoveOutcome(
    val accountId: String,
    val from: String,
    val target: String,
    val moved: Map<Long, Long?>,
    val originals: Map<Long, MessageEntity>,
    val remaining: List<Long>,
    val error: MailError?,
) {
    /**
     * False when a chunk failed; remaining then holds the unmoved uids.
     */
    val ok: Boolean get() = error == null
}
