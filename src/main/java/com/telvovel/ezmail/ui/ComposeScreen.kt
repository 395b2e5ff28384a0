/*
 * Renders the message-composing screen: a header bar in the sending account's color with discard,
 * attach and send controls, a scrolling form below it, and a discard confirmation dialog. Every
 * field edit goes out through actions.onChange as a transform that copies the current state with
 * one value replaced. As a result, the screen keeps only its dialog and menu flags locally. The
 * sender is resolved from the draft's account id and colors both the header and FromPicker, which
 * reports a new choice by account id through onPick.
 */
package com.telvovel.ezmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.ComposeMode

/**
 * Compose UI. The header band and the from-account panel both take on the sending account's
 * color, so the account being sent from is clear at a glance.
 */
@Composable
fun ComposeScreen(ui: ComposeUi, accounts: List<AccountConfig>, actions: ComposeActions) {
    // Falls back to the first configured account when no account matches the draft's
    // fromAccountId. accounts.first() throws on an empty list, so callers must pass at least one
    // account.
    val from = accounts.firstOrNull { it.id == ui.draft.fromAccountId } ?: accounts.first()
    // Kept local and not in ComposeUi, so an open dialog is lost if this composable leaves
    // composition.
    var confirmDiscard by remember { mutableStateOf(false) }

    // The theme wraps both the form column and the dialog, so the dialog's buttons also take on
    // the sending account's colors.
    EzTheme(from.composeColor()) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            Row(
                Modifier.fillMaxWidth().background(from.composeColor()).statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Closing does not discard directly; it only raises the confirmation dialog
                // further down.
                IconButton(onClick = { confirmDiscard = true }) {
                    Icon(Icons.Default.Close, "Discard", tint = Color.White)
                }
                Text(
                    text = when (ui.draft.mode) {
                        ComposeMode.NEW -> "New message"
                        ComposeMode.REPLY -> "Reply"
                        ComposeMode.REPLY_ALL -> "Reply all"
                        ComposeMode.FORWARD -> "Forward"
                    },
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = actions.onAttach) { Text("Attach", color = Color.White) }
                // While a send is in progress the spinner replaces the send button, so no second
                // send button is shown until ui.sending turns false.
                if (ui.sending) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(22.dp),
                        color = Color.White, strokeWidth = 2.dp)
                } else {
                    // Sending stays disabled while ui.preparing is true, the same state in which
                    // the form shows that the original attachments are still being fetched.
                    IconButton(onClick = actions.onSend, enabled = !ui.preparing) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Color.White)
                    }
                }
            }

            // weight(1f) gives the form all height left under the header, and imePadding keeps the
            // fields above the on-screen keyboard.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 14.dp)) {
                FromPicker(from, accounts, locked = ui.draft.fromLocked,
                    forceMenuOpen = actions.forceFromMenuOpen, onPick = actions.onPickFrom)
                // The error line appears directly under the sender panel, and only while ui.error
                // is non-null.
                ui.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(vertical = 6.dp))
                }
                // Each callback hands onChange a copy transform rather than a finished value; for
                // example, typing "a" into To sends it.copy(to = "a").
                Field("To", ui.to, KeyboardType.Email) { v -> actions.onChange { it.copy(to = v) } }
                // Cc and Bcc stay hidden until the button sets showCcBcc. Nothing on this screen
                // sets it back to false, so once shown they stay visible.
                if (ui.showCcBcc) {
                    Field("Cc", ui.cc, KeyboardType.Email) { v -> actions.onChange { it.copy(cc = v) } }
                    Field("Bcc", ui.bcc, KeyboardType.Email) { v -> actions.onChange { it.copy(bcc = v) } }
                } else {
                    TextButton(onClick = { actions.onChange { it.copy(showCcBcc = true) } }) {
                        Text("Cc / Bcc")
                    }
                }
                Field("Subject", ui.subject, KeyboardType.Text) { v -> actions.onChange { it.copy(subject = v) } }

                if (ui.preparing) {
                    Text("Getting the original attachments…", color = Color.Gray,
                        fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
                }
                // Each chip is never selected, and tapping anywhere on it removes that attachment
                // through onRemoveAttachment, not only the close icon.
                ui.attachments.forEach { a ->
                    InputChip(selected = false, onClick = { actions.onRemoveAttachment(a) },
                        label = { AttachmentLabel(a) },
                        trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Remove") })
                }

                // The body has a minimum height of 260dp and grows with its text, and the
                // surrounding column scrolls to reach it.
                OutlinedTextField(
                    value = ui.body,
                    onValueChange = { v -> actions.onChange { it.copy(body = v) } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 260.dp).padding(vertical = 8.dp),
                    placeholder = { Text("Write your message…") }
                )
            }
        }

        // Confirming, cancelling and dismissing all clear the flag, but only the confirm button
        // calls onDiscard, after closing the dialog.
        if (confirmDiscard) {
            AlertDialog(
                onDismissRequest = { confirmDiscard = false },
                confirmButton = {
                    TextButton(onClick = { confirmDiscard = false; actions.onDiscard() }) {
                        Text("Delete draft")
                    }
                },
                dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text("Keep editing") } },
                title = { Text("Discard this message?") },
                text = { Text("The draft will be deleted from your account.") }
            )
        }
    }
}

@Composable
private fun Field(label: String, value: String, keyboard: KeyboardType, onChange: (String) -> Unit) {
    // Every field is single-line except the one labelled exactly "Subject", so renaming that label
    // changes its behaviour.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = label != "Subject"
    )
}

/**
 * The from-account panel. Colored border + tint in the account's own color; tap to open the
 * account list. `locked` disables the picker and explains why.
 */
@Composable
fun FromPicker(
    from: AccountConfig,
    accounts: List<AccountConfig>,
    locked: Boolean,
    forceMenuOpen: Boolean = false,
    onPick: (String) -> Unit
) {
    // forceMenuOpen only seeds the first value; remember keeps the local state, so later changes
    // to that argument have no effect.
    var open by remember { mutableStateOf(forceMenuOpen) }
    // The padded Box holds the colored panel, whose border and 7% tint come from the selected
    // account.
    Box(Modifier.padding(top = 10.dp, bottom = 4.dp)) {
        Row(
            Modifier.fillMaxWidth()
                .border(1.5.dp, from.composeColor(), RoundedCornerShape(10.dp))
                .background(from.composeColor().copy(alpha = 0.07f), RoundedCornerShape(10.dp))
                .clickable(enabled = !locked) { open = !open }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("From", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.width(44.dp))
            AccountDot(from, size = 26.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("${from.label} · ${from.displayName}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text(from.email, color = Color.DarkGray, fontSize = 12.sp)
            }
            // A locked sender shows a lock with a short note in place of the dropdown arrow.
            if (locked) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                    Text(" received here", color = Color.Gray, fontSize = 11.sp)
                }
            } else {
                Icon(Icons.Default.ArrowDropDown, contentDescription = "Choose account")
            }
        }
    }

    // !locked is checked again so a list opened before the draft became locked stops showing. The
    // Surface is emitted after the Box, so a parent Column places the list inline under the panel
    // and pushes the later fields down.
    if (open && !locked) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            shape = RoundedCornerShape(10.dp),
            tonalElevation = 2.dp,
            shadowElevation = 4.dp
        ) {
            Column(Modifier.padding(vertical = 4.dp)) {
                Text("Send from", color = Color.Gray, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
                // Choosing a row closes the list first and then reports the id. Choosing the
                // current account still calls onPick.
                accounts.forEach { a ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { open = false; onPick(a.id) }
                            .background(if (a.id == from.id) a.composeColor().copy(alpha = 0.08f) else Color.Transparent)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AccountDot(a)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("${a.label} · ${a.displayName}",
                                fontWeight = if (a.id == from.id) FontWeight.Bold else FontWeight.Normal,
                                fontSize = 14.sp)
                            Text(a.email, color = Color.Gray, fontSize = 12.sp)
                        }
                        // The current account is marked three ways: a background tint, bold text
                        // and a check mark in its color.
                        if (a.id == from.id) Text("✓", color = a.composeColor(), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** An attachment chip's text: the file name and, when known, its size. */
@Composable
private fun AttachmentLabel(a: PickedAttachment) =
    Text(if (a.size >= 0) "${a.name} · ${(a.size + 1023) / 1024} KB" else a.name)
