/*
 * Draws the mailbox in Compose from one MailboxUi snapshot and sends every tap out through
 * MailboxActions or ReaderActions callbacks. MailboxScreen stacks the top bar, folder picker,
 * banner, search field and message list in a column, floats Write and the undo snackbar above
 * them, and layers the reader and dialogs on top. Which of these appear is decided only by fields
 * of ui, such as reader, selecting, movePicker and confirmPermanentCount. FolderDialog serves both
 * the bulk move picker and the reader's Move, and shortDate formats the date on each row.
 */
package com.telvovel.ezmail.ui

import android.provider.Settings
import android.webkit.WebView
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.telvovel.ezmail.core.Address
import com.telvovel.ezmail.core.BulkMailActions
import com.telvovel.ezmail.core.HtmlSafety
import com.telvovel.ezmail.core.MimeParser
import com.telvovel.ezmail.core.SelectionMotion
import com.telvovel.ezmail.data.MessageEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * The mailbox: account switcher, folder picker, search, message list with selection and swipe,
 * and the reader on top when a message is open. Stateless apart from menus and the search text;
 * every change goes through [actions].
 */
@Composable
internal fun MailboxScreen(ui: MailboxUi, actions: MailboxActions, listState: FolderListScrollStore) {
    // The current account's colour drives both the theme and the Write button, so switching
    // accounts recolours the whole screen.
    val accent = ui.current.composeColor()
    // Everything below, the dialogs included, is composed inside EzTheme with this accent.
    EzTheme(accent) {
        // A Box draws its children in order, so each later child lies over the earlier ones.
        Box(Modifier.fillMaxSize().background(Color.White)) {
            Column(Modifier.fillMaxSize()) {
                // Selecting swaps the account bar for the bulk-action bar, so the actions sit
                // where the account dots were and no account can be switched mid-selection.
                if (ui.selecting) SelectionBar(ui, actions) else AccountBar(ui, actions)
                // The scroll store is passed down so the folder list can pick up each account's
                // saved position.
                FolderBar(ui, actions, listState)
                // While a message is open the reader shows the banner instead.
                if (ui.reader == null) ui.banner?.let { Banner(it, actions.onDismissBanner) }
                // Mail that could not go out yet is counted here until a later check sends it.
                if (ui.outbox > 0) {
                    // Shows the count alone, for example "2 waiting in the outbox"; nothing here
                    // lists or retries the queued mail.
                    Text(
                        "${ui.outbox} waiting in the outbox",
                        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = Color(0xFF92400E), fontSize = 13.sp,
                    )
                }
                // The move runs in the view model; this line only reflects busyMoving while that
                // flag is set.
                if (ui.busyMoving) {
                    Text("Moving…", Modifier.padding(horizontal = 12.dp), color = Color.Gray, fontSize = 13.sp)
                }
                // Search sits between the bars and the list, so it scrolls away with neither.
                SearchBar(ui, actions)
                // `weight(1f)` gives the list all the height left below the bars above it.
                MessageList(ui, actions, Modifier.weight(1f))
            }
            // Write and the undo snackbar float over the bottom right of the list, clear of the
            // navigation bar. Write is hidden while selecting.
            Column(
                Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(16.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Write is left out of composition rather than disabled, so it takes no room while
                // selecting.
                if (!ui.selecting) {
                    FloatingActionButton(onClick = actions.onCompose, containerColor = accent) {
                        Text("Write", color = Color.White, modifier = Modifier.padding(horizontal = 16.dp))
                    }
                }
                // The snackbar stays for as long as ui.undo is non-null; this screen never times
                // it out, and Undo only calls onUndo.
                ui.undo?.let { u ->
                    Snackbar(
                        Modifier.padding(top = 12.dp),
                        action = { TextButton(onClick = actions.onUndo) { Text("Undo") } },
                    ) { Text(u.message) }
                }
            }
            // Drawn last in the Box, so the open message covers the whole mailbox, Write included.
            ui.reader?.let { Reader(it, ui, actions.reader, actions.onDismissBanner) }
        }

        // The dialogs open in a window of their own, over the list and the reader alike.
        ui.movePicker?.let { p ->
            FolderDialog(
                p.title, p.accountLabel, p.targets.map { it.fullName to it.displayName },
                onPick = actions.onMoveSelected, onDismiss = actions.onDismissMovePicker,
            )
        }
        // n is the number of messages to delete: n = 1 gives the singular title, and n = 3 gives
        // "Delete 3 messages forever?". Both the outside tap and Cancel call the same cancel
        // callback, and the dialog stays open until confirmPermanentCount becomes null.
        ui.confirmPermanentCount?.let { n ->
            AlertDialog(
                onDismissRequest = actions.onCancelPermanentDelete,
                title = { Text(if (n == 1) "Delete this message forever?" else "Delete $n messages forever?") },
                text = { Text("They are removed from the server for good.") },
                confirmButton = {
                    TextButton(onClick = actions.onConfirmPermanentDelete) { Text("Delete forever") }
                },
                dismissButton = { TextButton(onClick = actions.onCancelPermanentDelete) { Text("Cancel") } },
            )
        }
    }
}

/**
 * The view model's last word (a saved file, an error). Both the mailbox and the reader show it,
 * so what an action in the reader reports is seen without going back.
 */
@Composable
private fun Banner(msg: String, onDismiss: () -> Unit) {
    // The text takes weight 1f, so however long the message is, the close button stays at the end
    // of the row.
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(msg, Modifier.weight(1f), fontSize = 13.sp)
        // Dismissing only calls the callback; the banner disappears once the view model clears
        // ui.banner.
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Dismiss") }
    }
}

/**
 * The top bar shown when no selection is active: account dots, Add account, Refresh or a spinner,
 * and Settings.
 */
@Composable
private fun AccountBar(ui: MailboxUi, actions: MailboxActions) {
    // The band takes the current account's colour, so whose mail is shown is clear at a glance.
    Row(
        Modifier.fillMaxWidth().background(ui.current.composeColor()).statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One dot per account, the current one ringed in white. The dots scroll sideways, so any
        // number of accounts leaves Refresh and Settings in place.
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The current account gets a 2 dp white ring and the others none. The padding after
            // border keeps the 30 dp dot inside the ring, and a tap on the ringed box calls
            // onSwitch, even for the account already shown.
            ui.accounts.forEach { a ->
                Box(
                    Modifier.padding(end = 6.dp)
                        .border(if (a.id == ui.current.id) 2.dp else 0.dp, Color.White, CircleShape)
                        .padding(2.dp)
                        .clickable { actions.onSwitch(a.id) },
                ) { AccountDot(a, size = 30.dp) }
            }
            // Add account sits at the end of the scrolling row, so with many accounts it moves
            // with the dots.
            IconButton(onClick = actions.onAddAccount) { Icon(Icons.Default.Add, "Add account", tint = Color.White) }
        }
        // While a check runs, the spinner takes the place of Refresh, so a second one can't start.
        if (ui.syncing) {
            // Stands at 20 dp with its own padding, close to the size of the button it replaces,
            // so Settings barely shifts.
            CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            TextButton(onClick = actions.onRefresh) { Text("Refresh", color = Color.White) }
        }
        // Settings stays reachable during a check, unlike Refresh.
        TextButton(onClick = actions.onSettings) { Text("Settings", color = Color.White) }
    }
}

/**
 * The top bar shown while selecting: clear, count, the bulk actions and a More menu for the rarer
 * ones.
 */
@Composable
private fun SelectionBar(ui: MailboxUi, actions: MailboxActions) {
    // Star or Unstar is decided over the chosen rows of the list on screen, search results
    // included, so one tap brings them all to the same state.
    val chosen = (ui.searchResults ?: ui.messages).filter { it.uid in ui.selected }
    // The same boolean sets the button's label and is passed to onStarSelected, so the label
    // always matches what the tap asks for.
    val star = BulkMailActions.shouldStar(chosen.map { it.flagged })
    // `selectionMenuOpen` only seeds the initial state; later changes to it neither open nor close
    // the menu.
    var menuOpen by remember { mutableStateOf(ui.selectionMenuOpen) }
    // A dark band marks selection mode, in place of the account colour.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF374151)).statusBarsPadding().padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clearing the selection is what brings the account bar back.
        IconButton(onClick = actions.onClearSelection) {
            Icon(Icons.Default.Close, "Clear selection", tint = Color.White)
        }
        // The count takes all spare width, pushing the actions to the end.
        Text(
            "${ui.selected.size} selected",
            color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
        )
        // The actions scroll sideways, so a narrow screen still reaches More.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // All goes to the view model, which decides what "all" covers.
            TextButton(onClick = actions.onSelectAll) { Text("All", color = Color.White) }
            TextButton(onClick = actions.onDeleteSelected) { Text("Delete", color = Color.White) }
            // The argument is computed when the bar is composed, not at the moment of the tap.
            TextButton(onClick = { actions.onStarSelected(star) }) {
                Text(if (star) "Star" else "Unstar", color = Color.White)
            }
            Box {
                // Opening the menu is purely local state; no callback fires until an item is
                // chosen.
                TextButton(onClick = { menuOpen = true }) { Text("More", color = Color.White) }
                // Every item closes the menu before it acts.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("Mark read") },
                        onClick = { menuOpen = false; actions.onMarkSelectedRead() },
                    )
                    DropdownMenuItem(
                        text = { Text("Mark unread") },
                        onClick = { menuOpen = false; actions.onMarkSelectedUnread() },
                    )
                    // With no archive folder known, archiving first asks for one, hence the dots.
                    DropdownMenuItem(
                        text = { Text(ui.archiveFolder?.let { "Archive" } ?: "Archive…") },
                        onClick = { menuOpen = false; actions.onArchiveSelected() },
                    )
                    // Passes false to onOpenMovePicker; the dialog itself is drawn from
                    // ui.movePicker in MailboxScreen.
                    DropdownMenuItem(
                        text = { Text("Move to…") },
                        onClick = { menuOpen = false; actions.onOpenMovePicker(false) },
                    )
                }
            }
        }
    }
}

/**
 * A header row naming the current folder, with a foldable list of the account's folders that
 * pushes the messages down when open.
 */
@Composable
private fun FolderBar(ui: MailboxUi, actions: MailboxActions, listState: FolderListScrollStore) {
    // remember has no key, so the list stays open or closed across account and folder changes, and
    // only a tap on the row or on a folder changes it.
    var open by remember { mutableStateOf(false) }
    // This is null when ui.folder is not among ui.folders, for example before the folder list has
    // loaded.
    val current = ui.folders.find { it.fullName == ui.folder }
    // Tapping anywhere on the row opens or closes the folder list, not just the arrow.
    Row(
        Modifier.fillMaxWidth().clickable { open = !open }.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Before the folder list is known, the raw folder name stands in for its display name.
        Text(current?.displayName ?: ui.folder, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        // current cannot be null here, since a null current yields 0 and fails the test.
        if ((current?.unread ?: 0) > 0) Text("  ${current!!.unread} unread", color = Color.Gray, fontSize = 13.sp)
        Icon(Icons.Default.ArrowDropDown, "Folders")
        // The spacer pushes the account's address to the far right of the row.
        Spacer(Modifier.weight(1f))
        Text(ui.current.email, color = Color.Gray, fontSize = 12.sp)
    }
    // The list is not a popup: it is laid out under the row and pushes the messages down. Its
    // scroll position is kept per account, so a long folder list opens where it was left.
    if (open) {
        // Height is capped at 260 dp; a longer list scrolls inside that space.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 260.dp).background(Color(0xFFF3F4F6)),
            state = listState.stateFor(ui.current.id),
        ) {
            // The full name is the key, so rows keep their identity and the saved scroll position
            // when counts change.
            items(ui.folders, key = { it.fullName }) { f ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { open = false; actions.onFolder(f.fullName) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text(
                        f.displayName, Modifier.weight(1f),
                        fontWeight = if (f.fullName == ui.folder) FontWeight.Bold else FontWeight.Normal,
                    )
                    // Unread counts take the account colour; folders with none show no number.
                    if (f.unread > 0) Text("${f.unread}", color = ui.current.composeColor())
                }
            }
        }
    }
    // The divider follows the list when it is open, and the row when it is closed.
    HorizontalDivider()
}

/**
 * The search field, plus the offer to search the server once a search of the stored mail has
 * results.
 */
@Composable
private fun SearchBar(ui: MailboxUi, actions: MailboxActions) {
    // The typed text is held here and starts again from the view model's term whenever that
    // changes; a search runs only from the keyboard's search key.
    var query by remember(ui.search) { mutableStateOf(ui.search) }
    // Typing changes only the local text; the view model hears nothing until the search key is
    // pressed.
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        placeholder = { Text("Search this folder") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { actions.onSearch(query) }),
        trailingIcon = {
            if (query.isNotEmpty() || ui.searchResults != null) {
                // The local text is emptied at once, without waiting for the new ui.search to
                // reset it.
                IconButton(onClick = { query = ""; actions.onClearSearch() }) {
                    Icon(Icons.Default.Close, "Clear search")
                }
            }
        },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
    )
    // A search first looks through the stored mail; the server is asked only on request, once
    // per term.
    if (ui.searchResults != null && !ui.searchedOnServer) {
        // The spinner text replaces the button while the server search runs, so it cannot be
        // started twice.
        if (ui.searchingServer) {
            Text("Searching the server…", Modifier.padding(horizontal = 12.dp), color = Color.Gray, fontSize = 13.sp)
        } else {
            TextButton(onClick = actions.onSearchServer) { Text("Search the server too") }
        }
    }
}

/**
 * The scrollable list of messages, with an animated checkbox slot, swipe-to-delete, the load-older
 * button and trailing room.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageList(ui: MailboxUi, actions: MailboxActions, modifier: Modifier) {
    // A non-null searchResults wins even when empty, which is how "No messages found." is chosen
    // over "No messages here.".
    val list = ui.searchResults ?: ui.messages
    // The checkbox slot opens and closes at the system's animation speed; with animations turned
    // off the duration is 0 and the rows snap.
    val scale = Settings.Global.getFloat(
        LocalContext.current.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
    )
    // The slot width animates between 0 and CHECKBOX_SLOT_DP, over a duration taken from the
    // system's animator scale.
    val slot by animateDpAsState(
        if (ui.selecting) SelectionMotion.CHECKBOX_SLOT_DP.dp else 0.dp,
        tween(SelectionMotion.durationMs(scale)),
        label = "checkbox slot",
    )
    LazyColumn(modifier.fillMaxWidth()) {
        // The empty notice is one item; the load-older button and the end spacer still follow it.
        if (list.isEmpty()) {
            item {
                Text(
                    if (ui.searchResults != null) "No messages found." else "No messages here.",
                    Modifier.padding(16.dp), color = Color.Gray,
                )
            }
        }
        // A uid alone may repeat across folders, so the folder prefix gives rows with the same uid
        // in different folders distinct keys.
        items(list, key = { "${it.folder}/${it.uid}" }) { m ->
            // A tap opens the message, or toggles it while selecting; a long press starts a
            // selection. A sideways drag past a third of the row's width deletes it.
            Row(
                Modifier.fillMaxWidth()
                    .background(
                        if (m.uid in ui.selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                    )
                    .combinedClickable(
                        onClick = { actions.onToggleSelect(m) },
                        onLongClick = { actions.onLongPress(m) },
                    )
                    .pointerInput(m.folder, m.uid) {
                        // Reset on each drag start, so a new gesture never inherits an earlier
                        // distance.
                        var dragged = 0f
                        // Distances are in pixels and signed. On a 1080 px wide row, a drag must
                        // end more than 360 px from its start, in either direction, and dragging
                        // back before release shrinks the total. Being keyed on folder and uid,
                        // the detector restarts when the row shows another message.
                        detectHorizontalDragGestures(
                            onDragStart = { dragged = 0f },
                            onDragEnd = { if (abs(dragged) > size.width / 3) actions.onSwipeDelete(m) },
                        ) { _, dx -> dragged += dx }
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox is composed only while selecting, so when selection ends it
                // vanishes at once and the empty slot shrinks to 0.
                Box(Modifier.width(slot)) {
                    if (ui.selecting) {
                        // Ticking the box goes through the same callback as tapping the row.
                        Checkbox(checked = m.uid in ui.selected, onCheckedChange = { actions.onToggleSelect(m) })
                    }
                }
                // Dates are measured against ui.nowMs, so every row in one pass uses the same
                // "now".
                MessageRow(m, ui.nowMs)
            }
            HorizontalDivider(color = Color(0xFFF1F1F1))
        }
        // Older mail can be fetched only while the server holds more than is stored, and not
        // over search results.
        if (ui.hasMoreOlder && !ui.reachedStart && ui.searchResults == null) {
            item {
                // The button is disabled while loading, so repeated taps cannot start overlapping
                // loads.
                TextButton(
                    onClick = actions.onLoadOlder, enabled = !ui.loadingOlder,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (ui.loadingOlder) "Loading older mail…" else "Load older mail")
                }
            }
        }
        // Room at the end, so the last message can scroll clear of the Write button.
        item { Spacer(Modifier.heightIn(min = 96.dp)) }
    }
}

/**
 * One message row: sender with unread dot and markers, subject, and snippet when there is one.
 */
@Composable
private fun MessageRow(m: MessageEntity, nowMs: Long) {
    // Unread mail is bold and marked with a dot in the account's colour.
    val weight = if (m.seen) FontWeight.Normal else FontWeight.Bold
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!m.seen) Text("● ", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            // Shows the short form of the first decoded sender, with a fallback when none decodes.
            Text(
                Address.decode(m.fromAddr).firstOrNull()?.short() ?: "(unknown sender)",
                Modifier.weight(1f), fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (m.hasAttachments) Text("📎", fontSize = 12.sp)
            if (m.flagged) Text("★", color = Color(0xFFD97706))
            // shortDate picks between the time of day and the day and month.
            Text(" ${shortDate(m.dateMs, nowMs)}", color = Color.Gray, fontSize = 12.sp)
        }
        // A blank subject, spaces included, gets a placeholder so the row keeps its second line.
        Text(m.subject.ifBlank { "(no subject)" }, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank snippet drops the third line, making the row two lines tall.
        if (m.snippet.isNotBlank()) {
            Text(m.snippet, color = Color.Gray, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Time of day for the last 24 hours, else the day and month. */
private fun shortDate(ms: Long, nowMs: Long): String =
    SimpleDateFormat(if (nowMs - ms in 0 until 86_400_000L) "h:mm a" else "MMM d", Locale.getDefault())
        .format(Date(ms))

/** A list of folders to pick one from, given as (full name, display name) pairs. */
@Composable
private fun FolderDialog(
    title: String,
    subtitle: String,
    folders: List<Pair<String, String>>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button; tapping a folder is the only way to choose. onPick receives the
    // full name, while the button shows the display name.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            // Scrolls, so an account with many folders still fits on the screen.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A blank subtitle is left out, so the reader's dialog shows no empty line when
                // the label is blank.
                if (subtitle.isNotBlank()) Text(subtitle, color = Color.Gray, fontSize = 13.sp)
                // The dialog stays open after a pick unless the caller's onPick closes it.
                folders.forEach { (full, display) -> TextButton(onClick = { onPick(full) }) { Text(display) } }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The open message, over the whole mailbox. The header band takes the account's colour like the
 * mailbox's; the banner shows under it, so what Save and the other actions report is seen here.
 */
@Composable
private fun Reader(r: ReaderUi, ui: MailboxUi, act: ReaderActions, onDismissBanner: () -> Unit) {
    // Local to the reader, so the move dialog closes with the reader and never outlives the open
    // message.
    var moving by remember { mutableStateOf(false) }
    // message is null until it has loaded; every use below either falls back or returns early.
    val m = r.message
    Column(Modifier.fillMaxSize().background(Color.White)) {
        // The header band takes the colour of the message's account, r.account, rather than
        // ui.current.
        Row(
            Modifier.fillMaxWidth().background(r.account.composeColor()).statusBarsPadding().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = act.onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
            // An empty title is shown while loading; once loaded, a blank subject gets the
            // placeholder.
            Text(
                m?.subject?.ifBlank { "(no subject)" } ?: "", Modifier.weight(1f),
                color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Shown here because the mailbox hides its own banner while a message is open.
        ui.banner?.let { Banner(it, onDismissBanner) }
        // The actions scroll sideways, so they all stay reachable on a narrow screen.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            TextButton(onClick = act.onReply) { Text("Reply") }
            TextButton(onClick = act.onReplyAll) { Text("Reply all") }
            TextButton(onClick = act.onForward) { Text("Forward") }
            TextButton(onClick = { moving = true }) { Text("Move") }
            TextButton(onClick = act.onMarkUnread) { Text("Mark unread") }
            // Every action only calls its callback; the reader closes only when the view model
            // clears ui.reader.
            TextButton(onClick = act.onDelete) { Text("Delete") }
        }
        HorizontalDivider()
        // Headers and body scroll together under the fixed header band and actions. A failed
        // fetch shows at the top, above whatever of the message is stored.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp)) {
            // The error shows first and stays visible while the message is still null.
            r.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp))
            }
            // return@Column leaves only this lambda, so nothing below, attachments included, is
            // composed until the message exists.
            if (m == null) {
                Text("Loading…", color = Color.Gray)
                return@Column
            }
            // Every decoded sender is listed, joined with ", ".
            Text("From: ${Address.decode(m.fromAddr).joinToString { it.display() }}", fontSize = 13.sp)
            Text(
                "To: ${Address.decode(m.toAddr).joinToString { it.display() }}",
                fontSize = 13.sp, color = Color.DarkGray,
            )
            // The Cc line appears only when the stored Cc text is non-blank.
            if (m.ccAddr.isNotBlank()) {
                Text(
                    "Cc: ${Address.decode(m.ccAddr).joinToString { it.display() }}",
                    fontSize = 13.sp, color = Color.DarkGray,
                )
            }
            Text(
                MimeParser.dateText(m.dateMs),
                fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(bottom = 8.dp),
            )
            // Copied to a local so the null check below narrows it to a non-null String.
            val html = m.htmlBody
            // Order matters: a body not yet loaded shows the loading text even when some HTML is
            // already stored.
            when {
                !m.bodyLoaded -> Text("Loading the message…", color = Color.Gray)
                html != null -> {
                    // Inline parts already stored as data URIs stand in for their cid: links.
                    // Remote images stay blocked until asked for, and scripts never run.
                    val inline = r.attachments.filter { it.contentId != null && it.dataUri != null }
                        .associate { it.contentId!! to it.dataUri!! }
                    // remember compares its keys with equals, so an inline map rebuilt with the
                    // same contents still reuses the sanitised result; it reruns only when the
                    // HTML, the image choice or the inline parts change.
                    val safe = remember(html, r.loadImages, inline) { HtmlSafety.sanitize(html, r.loadImages, inline) }
                    // The button appears only while images are off and the sanitiser reports at
                    // least one blocked remote image.
                    if (!r.loadImages && safe.blockedRemoteImages > 0) {
                        TextButton(onClick = act.onLoadImages) {
                            Text("Load images (${safe.blockedRemoteImages} blocked)")
                        }
                    }
                    val page = HtmlSafety.page(safe.html, r.loadImages, dark = false)
                    // factory turns JavaScript off once, when the WebView is created, and update
                    // loads the page with no base URL.
                    AndroidView(
                        factory = { WebView(it).apply { settings.javaScriptEnabled = false } },
                        update = { it.loadDataWithBaseURL(null, page, "text/html", "utf-8", null) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
                    )
                }
                else -> Text(m.textBody ?: m.snippet)
            }
            // Inline images already shown in the body are not listed again as files.
            val files = r.attachments.filterNot { it.inline && it.dataUri != null }
            // The heading appears only when at least one file remains after inline images are
            // removed.
            if (files.isNotEmpty()) {
                Text("Attachments", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
            }
            files.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Sizes round up to whole KB: 1 byte and 1024 bytes both show 1 KB, 1025 shows
                    // 2 KB, and 0 or a negative size shows 0 KB.
                    Text(
                        "${a.fileName} · ${(a.size.coerceAtLeast(0) + 1023) / 1024} KB",
                        Modifier.weight(1f), fontSize = 13.sp,
                    )
                    // Saving only calls the callback; the result is reported through the banner
                    // above.
                    TextButton(onClick = { act.onSaveAttachment(a) }) { Text("Save") }
                }
            }
        }
    }
    // Every folder but the one the message is in.
    if (moving) {
        // The flag is cleared before onMove runs, so the dialog has closed by the time the move is
        // reported.
        FolderDialog(
            "Move to…", r.account.label,
            ui.folders.filter { it.fullName != ui.folder }.map { it.fullName to it.displayName },
            onPick = { moving = false; act.onMove(it) }, onDismiss = { moving = false },
        )
    }
}
