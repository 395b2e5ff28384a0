package com.telvovel.ezmail.core

/**
 * Pure policy and planning helpers for bulk mail actions: toast copy, archive
 * and move targets, toggle directions, undo planning and batched commits.
 */
object BulkMailActions {
    /** How long the undo toast stays offered, in milliseconds. */
    const val UNDO_MS = 5000L

    /**
     * Commit a destructive selection in bounded [batchSize] slices instead of one
     * unbounded request. [deleteBatch] runs once per ≤[batchSize] slice and throws
     * on failure, so the returned [BatchCommitResult] separates what **completed**
     * from what **never ran**: a mid-run failure keeps every already-committed
     * batch done and carries the untouched remainder out for resume, together
     * with the error.
     * [batchSize] is clamped to ≥1 (0 is treated as 1, never an infinite loop).
     */
    fun <T> commitBatches(
        items: List<T>,
        batchSize: Int = BATCH_SIZE,
        deleteBatch: (List<T>) -> Unit,
    ): BatchCommitResult<T> {
        val done = mutableListOf<T>()
        var remaining = items
        val size = batchSize.coerceAtLeast(1)
        while (remaining.isNotEmpty()) {
            // The last slice may be shorter: 60 items at size 25 run as 25, 25, then 10.
            val chunk = remaining.take(size)
            try {
                deleteBatch(chunk)
                // Items count as done only after deleteBatch returns, so a slice that throws is
                // reported whole in remaining.
                done += chunk
                // Dropping chunk.size rather than size lets the final short slice empty the list
                // and end the loop.
                remaining = remaining.drop(chunk.size)
            } catch (error: Throwable) {
                // The error is returned, not rethrown, so callers must check it. Everything before
                // the failed slice stays committed.
                return BatchCommitResult(done, remaining, error)
            }
        }
        return BatchCommitResult(done, emptyList(), null)
    }

    /** Items per delete request in [commitBatches]. */
    const val BATCH_SIZE = 25

    /** Deleting from Trash is permanent; anywhere else a delete moves to Trash. */
    fun isPermanentDelete(folderRole: String?): Boolean = folderRole.equals("TRASH", ignoreCase = true)

    /** Undo toast copy for a delete, with the count spliced in for batches. */
    fun undoMessage(count: Int, permanent: Boolean): String {
        val items = count.coerceAtLeast(0)
        // A zero or negative count gets wording with no number.
        if (items <= 0) return if (permanent) "Deleted" else "Moved to Trash"
        return when {
            permanent && items == 1 -> "Message deleted forever"
            permanent -> "$items messages deleted forever"
            items == 1 -> "Message moved to Trash"
            else -> "$items messages moved to Trash"
        }
    }

    /**
     * Batch-archive target: the Archive role first, then the conventional
     * Archive/All-Mail-style names; null when only the current folder or
     * nothing like it exists.
     */
    fun archiveFolder(folders: List<FolderChoice>, current: String): String? {
        val hit = folders.firstOrNull { it.role.equals("ARCHIVE", true) }
            ?: folders.firstOrNull { it.fullName.substringAfterLast('/').substringAfterLast('.').lowercase() in ARCHIVE_NAMES }
        // If the match is the current folder, the result is null; no other candidate is tried.
        return hit?.fullName?.takeIf { it != current }
    }

    /** Move-to destinations: every folder except the current one, order preserved. */
    fun moveTargets(folders: List<FolderChoice>, current: String): List<FolderChoice> =
        folders.filter { it.fullName != current }

    /** Undo-toast copy for a move/archive: "Message archived" / "N messages archived"
     *  / "Message moved to <target>" / "N messages moved to <target>". */
    fun moveMessage(count: Int, targetDisplay: String, archive: Boolean): String {
        // Negative counts become 0 and take the plural form, for example "0 messages archived".
        val items = count.coerceAtLeast(0)
        return when {
            archive && items == 1 -> "Message archived"
            archive -> "$items messages archived"
            items == 1 -> "Message moved to $targetDisplay"
            else -> "$items messages moved to $targetDisplay"
        }
    }

    /** Toast copy for a flag toggle: "Starred" / "N starred" / "Star removed"
     *  / "Stars removed from N". */
    fun flagMessage(count: Int, flagged: Boolean): String {
        val items = count.coerceAtLeast(0)
        return when {
            flagged && items == 1 -> "Starred"
            flagged -> "$items starred"
            items == 1 -> "Star removed"
            else -> "Stars removed from $items"
        }
    }

    /** Flag-toggle direction: star everything unless every target is already
     *  flagged (then unstar). Empty → star. */
    fun shouldStar(flags: Collection<Boolean>): Boolean = flags.isEmpty() || flags.any { !it }

    /** Read-toggle direction, same mixed-selection rule as [shouldStar]:
     *  mark read unless every target already is seen. Empty → mark. */
    fun shouldMarkRead(seen: Collection<Boolean>): Boolean = seen.isEmpty() || seen.any { !it }

    /**
     * Undo plan for a move: first the sorted non-null recorded values, second
     * the sorted keys that have no recorded value.
     */
    fun planMoveBack(moved: Map<Long, Long?>): Pair<List<Long>, List<Long>> =
        moved.values.filterNotNull().sorted() to moved.filterValues { it == null }.keys.sorted()

    /**
     * Candidates are lowercased before lookup, so entries here must be lowercase.
     */
    val ARCHIVE_NAMES = setOf("archive", "archives", "archived", "all mail")
}
