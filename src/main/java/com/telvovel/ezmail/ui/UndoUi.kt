package com.telvovel.ezmail.ui

/** A pending Undo offered via the snackbar. */
data class UndoUi(val message: String, val kind: UndoKind = UndoKind.DELETE)
