package com.telvovel.ezmail.ui

/**
 * Callback bundle for the setup editor; every callback defaults to a no-op.
 */
class EditorActions(
    val onChange: ((EditorUi) -> EditorUi) -> Unit = {},
    val onProvider: (String) -> Unit = {},
    val onDiscover: () -> Unit = {},
    val onSave: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onRemove: () -> Unit = {},
    /** Whether the editor can be cancelled. */
    val canCancel: Boolean = true,
)
