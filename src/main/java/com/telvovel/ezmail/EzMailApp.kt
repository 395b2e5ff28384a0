/*
 * Exposes one lazily built Graph per process and, at start, hands the notifier the current account
 * list.
 */
package com.telvovel.ezmail

import android.app.Application
import android.content.Context

const val TAGLINE = "No fluff. Just EZ."

class EzMailApp : Application() {
    val graph: Graph by lazy { Graph(this) }
    override fun onCreate() {
        super.onCreate()
        graph.notifier.syncChannels(graph.accounts.accounts.value)
    }
}
val Context.graph: Graph get() = (applicationContext as EzMailApp).graph
