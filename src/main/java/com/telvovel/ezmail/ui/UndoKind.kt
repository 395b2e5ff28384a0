package com.telvovel.ezmail.ui

/** What an Undo snackbar can reverse. */
enum class UndoKind { DELETE, MOVE }
