package com.telvovel.ezmail.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val vm: MailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so an account switch or compose request from the launching
        // intent is applied before the first composition.
        handleIntent(intent)
        setContent { App(vm) }
    }

    /**
     * Intents that arrive while this activity already exists come here and get the same handling
     * as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        vm.onAppOpened()
    }

    /** Handles account-switch taps and `mailto:` compose links (ACTION_SENDTO). */
    private fun handleIntent(i: Intent?) {
        if (i == null) return
        // The account switch is applied before any compose request in the same intent.
        i.getStringExtra(EXTRA_ACCOUNT)?.let { vm.switchAccount(it) }
        if (i.action == Intent.ACTION_SENDTO && i.data?.scheme == "mailto") {
            val addresses = i.data?.schemeSpecificPart
                ?.substringBefore('?')
                ?.let { Uri.decode(it) }
                .orEmpty()
            vm.composeNew(addresses)
        }
    }

    companion object {
        const val EXTRA_ACCOUNT = "account_id"
    }
}
