/*
 * Pairs deleted and remaining items with an optional error from a batch commit.
 */
package com.telvovel.ezmail.core

data class BatchCommitResult<T>(
    val deleted: List<T>,
    val remaining: List<T>,
    val error: Throwable?,
) {
    /**
     * True exactly when error is null.
     */
    val ok: Boolean get() = error == null
}
