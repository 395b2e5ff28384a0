/*
 * Names the screens App chooses between; the mailbox is drawn when no other screen applies.
 */
package com.telvovel.ezmail.ui

enum class Screen { MAILBOX, SETTINGS, ACCOUNT_EDITOR, COMPOSE }
