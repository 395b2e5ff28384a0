package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.BulkMailActions
import com.telvovel.ezmail.core.FolderChoice
import com.telvovel.ezmail.data.FolderEntity

/**
 * Adapter from cached [FolderEntity] rows to [BulkMailActions.archiveFolder];
 * this only maps entities to their folder choices.
 */
object BulkArchive {
    /**
     * Keeps input order with one choice per entity, passing fullName, displayName and role through
     * unchanged; an empty list yields no choices.
     */
    fun choices(folders: List<FolderEntity>): List<FolderChoice> =
        folders.map { FolderChoice(it.fullName, it.displayName, it.role) }

    /** The archive folder chosen for messages in [current]. */
    fun folderFor(folders: List<FolderEntity>, current: String): String? =
        BulkMailActions.archiveFolder(choices(folders), current)
}
