/*
 * Draws the settings page as a stateless Compose screen. Everything shown comes from the accounts
 * list, the current sync interval and the version string, and every tap goes back through a
 * callback instead of changing anything here. A fixed top bar with a back button sits above one
 * scrolling column. That column holds, in order, the account list with an add button, the
 * background check interval choices, per-account keep-mail choices, a privacy note and an about
 * block. Radio buttons only move once the caller recomposes with a new interval or updated
 * accounts, so the caller owns all of this state.
 */
package com.telvovel.ezmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezmail.TAGLINE
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.KeepMail
import com.telvovel.ezmail.core.Providers
import com.telvovel.ezmail.core.SyncInterval

/**
 * onEdit and onKeepMail receive the account id, not its position in the list. onKeepMail defaults
 * to a no-op, so a caller that leaves it out gets keep-mail radios that never change.
 */
@Composable
fun SettingsScreen(
    accounts: List<AccountConfig>,
    interval: SyncInterval,
    version: String,
    onBack: () -> Unit,
    onInterval: (SyncInterval) -> Unit,
    onEdit: (String) -> Unit,
    onAdd: () -> Unit,
    onKeepMail: (String, KeepMail) -> Unit = { _, _ -> },
) {
    EzTheme {
        // The outer column fills the screen and holds the top bar, while only the inner column
        // scrolls, so the back button stays in view however far the user scrolls.
        Column(Modifier.fillMaxSize().background(Color.White)) {
        // The background is applied before statusBarsPadding, so the blue reaches up under the
        // status bar while the icon and title sit below it with 4 dp of extra padding.
        Row(
            Modifier
                .fillMaxWidth()
                .background(EzBlue)
                .statusBarsPadding()
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
            }
            Text("Settings", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Accounts (${accounts.size})", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
                "Every account is fully separate: its own login, inbox, folders, signature, colour " +
                    "and notifications.",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            // Draws one tappable row per account in list order, and a tap anywhere on the row, not
            // just on the Edit label, calls onEdit with that account's id. An empty list draws no
            // rows, and the header then reads "Accounts (0)".
            accounts.forEach { a ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onEdit(a.id) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AccountDot(a, size = 34.dp)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the text column only the width left after the dot, the
                    // spacer and the Edit label, so the label keeps its place at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(a.label, fontWeight = FontWeight.SemiBold)
                        Text(a.email, color = Color.DarkGray, fontSize = 13.sp)
                        // Shows the preset's name when Providers.byId finds one for presetId. When
                        // the lookup yields null, as for a hand-entered server, the IMAP host is
                        // shown instead.
                        val provider = Providers
                            .byId(a.presetId)?.name ?: a.imap.host
                        Text(provider, color = Color.Gray, fontSize = 11.sp)
                    }
                    Text("Edit", color = a.composeColor())
                }
                HorizontalDivider(color = Color(0xFFF1F1F1))
            }
            OutlinedButton(
                onClick = onAdd,
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Icon(Icons.Default.Add, null)
                Spacer(Modifier.width(6.dp))
                Text("Add account")
            }

            Text("Check for new mail", Modifier.padding(top = 24.dp), fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                "EzMail always checks when you open it. It can also check in the background:",
                color = Color.Gray, fontSize = 12.sp,
            )
            // Draws one row per SyncInterval entry in declaration order. The row and the radio
            // button both call onInterval, so tapping the label text also selects the option. A
            // radio shows as checked only when its entry equals the interval passed in.
            SyncInterval.entries.forEach { opt ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = opt == interval, onClick = { onInterval(opt) })
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = opt == interval, onClick = { onInterval(opt) })
                    Text(opt.label)
                }
            }
            Text(
                "Android may delay background checks to save battery (Doze), especially at 5 and 10 minutes.",
                color = Color.Gray, fontSize = 11.sp,
            )

            Text("Keep mail on phone", Modifier.padding(top = 24.dp), fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                "Headers only — the body still downloads when you open a message. " +
                    "Background checks only look for new mail. You can also load older messages " +
                    "from the bottom of a folder.",
                color = Color.Gray, fontSize = 12.sp,
            )
            // Keep-mail choices repeat for each account, under a heading with its label and email
            // in the account's colour. Each option is compared against that account's own
            // keepMail, so accounts can hold different settings.
            accounts.forEach { a ->
                Text(
                    "${a.label} · ${a.email}",
                    Modifier.padding(top = 12.dp, bottom = 2.dp),
                    color = a.composeColor(),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                KeepMail.entries.forEach { opt ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = opt == a.keepMail,
                                onClick = { onKeepMail(a.id, opt) },
                            )
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = opt == a.keepMail, onClick = { onKeepMail(a.id, opt) })
                        Text(opt.label)
                    }
                }
            }
            // With no accounts the loop above draws nothing, so this hint fills the otherwise
            // empty keep-mail section.
            if (accounts.isEmpty()) {
                Text("Add an account first.", Modifier.padding(top = 8.dp), color = Color.Gray, fontSize = 13.sp)
            }

            Text("Privacy", Modifier.padding(top = 24.dp), fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                "Your mail and passwords stay on this phone and go only to the mail servers you set up. " +
                    "Passwords are encrypted with an Android Keystore key. Phone backup is off for EzMail. " +
                    "No analytics, no ads, and Sample Studio runs no mail server. " +
                    "Remote images in mail are blocked until you tap “Load images”.",
                color = Color.DarkGray, fontSize = 13.sp,
            )

            Text("About", Modifier.padding(top = 24.dp), fontWeight = FontWeight.Bold, fontSize = 16.sp)
            // Shows the version string exactly as the caller passes it, with the tagline on a
            // second line.
            Text("EzMail $version by Sample Studio\n$TAGLINE", fontSize = 13.sp)
            // The 40 dp bottom padding leaves clear space under the last line when the column is
            // scrolled to its end.
            Text(
                "Open-source parts: Jakarta Mail API and Eclipse Angus Mail (EPL-2.0 or GPL-2.0 with " +
                    "Classpath Exception, used unmodified), jsoup (MIT), AndroidX, Jetpack Compose, " +
                    "Room and WorkManager (Apache-2.0), Kotlin (Apache-2.0).",
                modifier = Modifier.padding(top = 6.dp, bottom = 40.dp),
                color = Color.Gray, fontSize = 11.sp,
            )
        }
        }
    }
}
