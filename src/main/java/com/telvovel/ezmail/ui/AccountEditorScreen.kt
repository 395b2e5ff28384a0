/*
 * Renders the form for adding a mail account or editing an existing one. Field edits go back
 * through act.onChange as a transform from the old EditorUi to a copied new one, so the editor
 * state lives outside this screen and the screen keeps only its remove-dialog flag. Whether
 * e.existingId is null picks add or edit mode: it sets the titles, whether the email can be
 * edited, whether provider chips appear, the password label and whether removal is offered.
 * Discovery, provider choice, saving and removal are handed to EditorActions callbacks, and e.busy
 * disables discovery and saving while one runs. ServerFields edits one ServerConfig and keeps its
 * port in step with the chosen security mode, and PasswordField keeps its own show/hide state.
 */
package com.telvovel.ezmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezmail.TAGLINE
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.Presets
import com.telvovel.ezmail.core.Providers
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.ServerConfig

/**
 * The opt-in is needed because FlowRow, used for the provider chips, is marked experimental.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountEditorScreen(e: EditorUi, accountCount: Int, act: EditorActions) {
    val a = e.account
    // Color(Int) reads the stored value as packed ARGB, so the alpha byte must be set or the
    // accent draws transparent.
    val accent = Color(a.color.toInt())
    // Held with remember, not rememberSaveable, so an open remove dialog closes if the activity is
    // recreated.
    var confirmRemove by remember { mutableStateOf(false) }

    EzTheme(accent) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            // Header bar
            Row(
                Modifier.fillMaxWidth().background(accent).statusBarsPadding().padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When cancelling is not allowed, a 12dp spacer takes the icon's place so the
                // title keeps a left inset.
                if (act.canCancel) {
                    IconButton(onClick = act.onCancel) { CancelIcon() }
                } else Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Three titles: a new account with none yet shows the welcome text, a new
                    // account otherwise shows "Add account", and an existing one shows its label.
                    Text(
                        if (e.existingId == null) {
                            if (accountCount == 0) "Welcome to EzMail" else "Add account"
                        } else "Edit ${a.label}",
                        color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp,
                    )
                    // For a new account the number is one past the current count, so with 2
                    // accounts it reads "Account 3".
                    Text(
                        if (e.existingId == null) "Account ${accountCount + 1} · each one stays separate" else a.email,
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                    )
                }
            }

            // weight(1f) gives the scrolling form the height left under the header, so
            // verticalScroll has a bounded size, and imePadding keeps the lower fields above the
            // keyboard.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            ) {
                // The introduction shows only when the very first account is being added.
                if (accountCount == 0 && e.existingId == null) {
                    Text(
                        "$TAGLINE Add any mailbox — Omniweb, Gmail, Outlook, your own domain. " +
                        "Add as many as you like; each keeps its own inbox, folders, signature and colour.",
                        Modifier.padding(bottom = 12.dp), color = Color.DarkGray, fontSize = 14.sp,
                    )
                }

                OutlinedTextField(
                    value = a.email,
                    onValueChange = { v -> act.onChange { it.copy(account = it.account.copy(email = v, username = if (it.account.username.isBlank() || it.account.username == it.account.email) v else it.account.username)) } },
                    label = { EmailLabel() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = e.existingId == null,
                )

                // Provider chips and the discovery note appear only when adding, since an existing
                // account's servers are edited under Advanced.
                if (e.existingId == null) {
                    Text("Provider", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ProviderChips(e, act)
                    }
                    Text(
                        "“Find my settings” checks built-in presets, then your domain's autoconfig file, " +
                        "Thunderbird's public ISP database and your domain's MX record. Only the domain is " +
                        "looked up — never your password.",
                        color = Color.Gray, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
                    )
                }

                if (e.status != null) {
                    Text(e.status, color = accent, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
                // Falls back from the provider picked in this session to the account's stored
                // presetId, so edited accounts still get their warning and setup note. If both
                // lookups return null, no warning shows and the password hint is the generic text.
                val provider = Providers.byId(e.providerId) ?: Providers.byId(a.presetId)
                provider?.needsWarning?.let {
                    Text("⚠ $it", color = Color(0xFF92400E), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }

                // initiallyVisible only seeds PasswordField's remembered state on first
                // composition, so later changes to e.passwordVisible do not toggle the field.
                PasswordField(
                    value = e.password,
                    onValueChange = { v -> act.onChange { it.copy(password = v) } },
                    label = if (e.existingId == null) "Password" else "Password (leave blank to keep)",
                    supportingText = provider?.setupNote ?: "Your mailbox password.",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    initiallyVisible = e.passwordVisible,
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // take(20) caps the label, so pasting 25 characters keeps the first 20.
                    OutlinedTextField(
                        value = a.label,
                        onValueChange = { v -> act.onChange { it.copy(account = it.account.copy(label = v.take(20))) } },
                        label = { LabelFieldLabel() },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = a.displayName,
                        onValueChange = { v -> act.onChange { it.copy(account = it.account.copy(displayName = v)) } },
                        label = { DisplayNameLabel() },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }

                Text("Colour", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A swatch counts as selected when its raw value equals a.color. Unselected
                    // swatches get a 0dp border, so only the selected one shows a ring.
                    for (c in Presets.PALETTE) {
                        val selected = c == a.color
                        Box(
                            Modifier.size(32.dp)
                                .background(Color(c.toInt()), CircleShape)
                                .border(if (selected) 3.dp else 0.dp, Color.Black.copy(alpha = 0.6f), CircleShape)
                                .clickable { act.onChange { it.copy(account = it.account.copy(color = c)) } },
                        )
                    }
                }

                OutlinedTextField(
                    value = a.signature,
                    onValueChange = { v -> act.onChange { it.copy(account = it.account.copy(signature = v)) } },
                    label = { SignatureLabel() },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                )

                // showAdvanced lives in EditorUi rather than local state, so it goes wherever the
                // rest of the editor state goes.
                TextButton(onClick = { act.onChange { it.copy(showAdvanced = !it.showAdvanced) } }) {
                    AdvancedToggleText(e)
                }
                if (e.showAdvanced) {
                    OutlinedTextField(
                        value = a.username,
                        onValueChange = { v -> act.onChange { it.copy(account = it.account.copy(username = v)) } },
                        label = { UsernameLabel() },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Each section passes its SSL/TLS and STARTTLS default ports, 993/143 for IMAP
                    // and 465/587 for SMTP, which ServerFields uses when the security chip
                    // changes.
                    ServerFields("Incoming (IMAP)", a.imap, 993, 143) { act.onChange { s -> s.copy(account = s.account.copy(imap = it)) } }
                    ServerFields("Outgoing (SMTP)", a.smtp, 465, 587) { act.onChange { s -> s.copy(account = s.account.copy(smtp = it)) } }
                    OutlinedTextField(
                        value = a.replyTo,
                        onValueChange = { v -> act.onChange { it.copy(account = it.account.copy(replyTo = v)) } },
                        label = { ReplyToLabel() },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                if (e.error != null) Text(e.error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))

                // Disabled while busy so a second tap cannot start another save during sign-in.
                Button(
                    onClick = act.onSave,
                    enabled = !e.busy,
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                ) { SaveButtonText(e) }

                Text(
                    "Your password is encrypted on this phone with an Android Keystore key and is sent only to the servers above. " +
                    "Northwind Apps never sees your mail.",
                    color = Color.Gray, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp),
                )

                // Removal is offered only for an account that already exists.
                if (e.existingId != null) {
                    TextButton(onClick = { confirmRemove = true }, Modifier.padding(top = 12.dp)) {
                        RemoveAccountLabel()
                    }
                }
            }
        }

        // The dialog's dismiss paths all reset confirmRemove; the confirm path also calls
        // act.onRemove.
        if (confirmRemove) {
            AlertDialog(
                onDismissRequest = { confirmRemove = false },
                title = { RemoveTitle(a) },
                text = { RemoveMessage() },
                confirmButton = { RemoveConfirmButton(act, stateRef = { confirmRemove = it }) },
                dismissButton = { RemoveDismissButton { confirmRemove = false } },
            )
        }
    }
}

/**
 * Each edit builds a copy of s with one field changed and hands it to onChange, which the caller
 * stores into the matching imap or smtp slot.
 */
@Composable
private fun ServerFields(title: String, s: ServerConfig, sslPort: Int, startTlsPort: Int, onChange: (ServerConfig) -> Unit) {
    Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The host is trimmed on every keystroke, so a leading or trailing space never reaches the
        // state. Spaces inside the text are kept.
        OutlinedTextField(
            value = s.host,
            onValueChange = { onChange(s.copy(host = it.trim())) },
            label = { HostLabel() },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        // Non-digits are dropped and at most 5 digits kept, and empty text becomes 0. So "99a3"
        // becomes 993, and clearing the field shows "0".
        OutlinedTextField(
            value = s.port.toString(),
            onValueChange = { v -> onChange(s.copy(port = v.filter { it.isDigit() }.take(5).toIntOrNull() ?: 0)) },
            label = { PortLabel() },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.width(96.dp),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Choosing SSL/TLS moves the port to sslPort only if it still holds the STARTTLS default.
        // For IMAP, 143 becomes 993, but a custom 1143 is kept.
        FilterChip(
            selected = s.security == Security.SSL_TLS,
            onClick = { onChange(s.copy(security = Security.SSL_TLS, port = if (s.port == startTlsPort) sslPort else s.port)) },
            label = { SslChipLabel() },
        )
        // The reverse rule: only the SSL default port is swapped, so for SMTP 465 becomes 587 and
        // any other port stays.
        FilterChip(
            selected = s.security == Security.STARTTLS,
            onClick = { onChange(s.copy(security = Security.STARTTLS, port = if (s.port == sslPort) startTlsPort else s.port)) },
            label = { StartTlsChipLabel() },
        )
    }
}

/** Toggling show/hide password. */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    initiallyVisible: Boolean = false,
) {
    // Local, remembered state: initiallyVisible matters only the first time, and later visibility
    // comes from the toggle button.
    var visible by remember { mutableStateOf(initiallyVisible) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The toggle shows a short Show/Hide text, and its semantics give screen readers
                // the PasswordFieldDefaults descriptions instead.
                VisibilityToggleIcon(visible)
            }
        },
        supportingText = supportingText?.let { { Text(it) } },
        modifier = modifier,
    )
}

@Composable
private fun CancelIcon() = Icon(Icons.Default.Close, "Cancel", tint = Color.White)

@Composable
private fun EmailLabel() = Text("Email address")

/** "Find my settings", one chip per known provider, and manual entry; the chosen one is selected. */
@Composable
private fun ProviderChips(e: EditorUi, act: EditorActions) {
    // This chip calls act.onDiscover instead of onProvider and is the only chip disabled while
    // busy. It shows as selected when providerId equals "auto".
    FilterChip(selected = e.providerId == "auto", onClick = act.onDiscover, enabled = !e.busy, label = { Text("Find my settings") })
    Providers.ALL.forEach { p ->
        FilterChip(selected = e.providerId == p.id, onClick = { act.onProvider(p.id) }, label = { Text(p.name) })
    }
    // Manual entry uses the same onProvider path as known providers, with Presets.MANUAL as its
    // id.
    FilterChip(selected = e.providerId == Presets.MANUAL, onClick = { act.onProvider(Presets.MANUAL) }, label = { Text("Manual") })
}

@Composable
private fun LabelFieldLabel() = Text("Label")

@Composable
private fun DisplayNameLabel() = Text("Your name")

@Composable
private fun SignatureLabel() = Text("Signature")

@Composable
private fun AdvancedToggleText(e: EditorUi) = Text(if (e.showAdvanced) "Hide server settings" else "Advanced: server settings")

@Composable
private fun UsernameLabel() = Text("Username")

@Composable
private fun ReplyToLabel() = Text("Reply-to address (optional)")

/**
 * busy wins over mode, so while signing in the button reads "Signing in…" whether adding or
 * editing.
 */
@Composable
private fun SaveButtonText(e: EditorUi) =
    Text(if (e.busy) "Signing in…" else if (e.existingId == null) "Add account" else "Save")

@Composable
private fun RemoveAccountLabel() = Text("Remove this account", color = MaterialTheme.colorScheme.error)

@Composable
private fun RemoveTitle(a: AccountConfig) = Text("Remove ${a.label}?")

@Composable
private fun RemoveMessage() =
    Text("Its password, cached mail and notifications are deleted from this phone. Mail on the server is untouched.")

/**
 * The dialog flag is cleared before act.onRemove runs, so the dialog closes even if the removal
 * changes what the caller shows.
 */
@Composable
private fun RemoveConfirmButton(act: EditorActions, stateRef: (Boolean) -> Unit) =
    TextButton(onClick = { stateRef(false); act.onRemove() }) { Text("Remove") }

@Composable
private fun RemoveDismissButton(onClick: () -> Unit) = TextButton(onClick = onClick) { Text("Cancel") }

@Composable
private fun HostLabel() = Text("Server")

@Composable
private fun PortLabel() = Text("Port")

@Composable
private fun SslChipLabel() = Text("SSL/TLS")

@Composable
private fun StartTlsChipLabel() = Text("STARTTLS")

@Composable
private fun VisibilityToggleIcon(visible: Boolean) = Text(
    if (visible) "Hide" else "Show",
    fontSize = 12.sp,
    modifier = Modifier.semantics {
        // The visible text is short, so screen readers get these descriptions instead.
        contentDescription = if (visible) PasswordFieldDefaults.HIDE else PasswordFieldDefaults.SHOW
    },
)
