/*
 * Lists the ways a compose draft can start: fresh, reply, reply-all or forward.
 */
package com.telvovel.ezmail.core

enum class ComposeMode { NEW, REPLY, REPLY_ALL, FORWARD }
