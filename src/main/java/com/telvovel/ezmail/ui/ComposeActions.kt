package com.telvovel.ezmail.ui

/**
 * Callback bundle for the compose screen; every callback defaults to a no-op.
 */
class ComposeActions(
    val onChange: ((ComposeUi) -> ComposeUi) -> Unit = {},
    val onPickFrom: (String) -> Unit = {},
    val onAttach: () -> Unit = {},
    val onRemoveAttachment: (PickedAttachment) -> Unit = {},
    val onSend: () -> Unit = {},
    val onDiscard: () -> Unit = {},
    /** Forces the From dropdown open. */
    val forceFromMenuOpen: Boolean = false,
)
