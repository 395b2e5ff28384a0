/*
 * Robolectric tests that launch MainActivity through ActivityScenario and check what its Compose
 * content shows when the app starts. The first test starts with no accounts and saves a picture of
 * the window with screenshot. The second stores two accounts on a local mail server, remembers the
 * second one and expects that account's Inbox to open. screenshot copies the window into a bitmap
 * with PixelCopy, runs the main looper so the copy's callback fires, and then writes the bitmap
 * out as a PNG.
 */
package com.telvovel.ezmail

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezmail.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starting the app. The first test is also the README's start command (target/start.png). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty compose rule starts no activity of its own, so each test launches MainActivity
     * itself, and the rule then finds the Compose nodes of whatever activity is running.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun firstStartShowsTheWelcomeSheet() {
        testApp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Welcome to EzMail").assertIsDisplayed()
            scenario.onActivity { screenshot(it, File("target/start.png")) }
        }
    }

    /**
     * The test has to return Unit for JUnit to run it, because server.use hands back whatever its
     * block evaluates to.
     */
    @Test fun startOpensTheRememberedAccountsMailbox(): Unit = MailServer().use { server ->
        val app = testApp()
        server.user("ann@example.com"); server.user("bob@example.com")
        app.store(server.account("a1", "ann@example.com", "Ann"))
        val bob = app.store(server.account("b2", "bob@example.com", "Bob"))
        // Bob was stored after Ann, so seeing his address later shows that this setting chose the
        // mailbox, not the order the accounts were stored in.
        app.graph.settings.lastAccountId = bob.id
        ActivityScenario.launch(MainActivity::class.java).use {
            // The mailbox loads asynchronously, so this waits up to 10 000 ms. fetchSemanticsNodes
            // returns an empty list while "Inbox" is missing, where onNodeWithText would throw.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Inbox").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("bob@example.com").assertIsDisplayed()
        }
        // Without this, the block would end on the value returned by the inner use, which is the
        // result of assertIsDisplayed, and not on Unit.
        Unit
    }
}

/** PixelCopy of the activity's window to a PNG file. */
fun screenshot(activity: Activity, out: File) {
    val window = activity.window
    // The bitmap has the decor view's size, which is the whole window, so the PNG shows the full
    // screen.
    val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
    // Stays -1 if the callback never runs, so the assertion below fails instead of passing without
    // a copy.
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    // The callback was posted to the main looper, and Robolectric runs it only when the looper is
    // idled. Without this call, result would still be -1.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(PixelCopy.SUCCESS, result)
    // Creates target/ under the working directory if it is missing, so the stream can be opened.
    out.absoluteFile.parentFile.mkdirs()
    // PNG is lossless, so the quality value 100 has no effect on the output.
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: ${out.absolutePath}")
}
