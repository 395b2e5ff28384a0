package com.telvovel.ezmail.ui

/** Labels for the password-field visibility toggle. */
object PasswordFieldDefaults {
    /**
     * Label shown while the password is masked; HIDE applies once it is revealed.
     */
    const val SHOW: String = "Show password"
    const val HIDE: String = "Hide password"
}
