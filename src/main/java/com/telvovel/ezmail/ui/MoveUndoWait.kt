package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.BulkMailActions
import com.telvovel.ezmail.data.MoveOutcome
import kotlinx.coroutines.delay

/** Arm the 5-second undo window. After it, the undo affordance is finished.
 *  Guarded so a stale timer from an earlier move can't expire a newer, unrelated one. */
internal class MoveUndoWait(
    private val model: MailViewModel,
    private val outcome: MoveOutcome,
) {
    suspend fun run() {
        delay(BulkMailActions.UNDO_MS)
        // Identity check: only the exact outcome this timer armed may finish the undo.
        if (model.lastMove === outcome) model.finishMoveUndo()
    }
}
