/*
 * Holds the title, account label and folder targets a move picker shows.
 */
package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.FolderChoice

data class MovePickerUi(
    val title: String,
    val accountLabel: String,
    val targets: List<FolderChoice>,
)
