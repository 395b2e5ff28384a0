package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.Discovered
import com.telvovel.ezmail.core.DiscoveryNet

/**
 * Looks up mail settings for the editor's e-mail address to pre-fill the editor.
 */
internal class DiscoverRequest(private val e: EditorUi) {
    /**
     * Reads the editor's address at call time, not a stored copy.
     */
    suspend fun run(): Discovered? =
        DiscoveryNet.discovery().discover(e.account.email)
}
