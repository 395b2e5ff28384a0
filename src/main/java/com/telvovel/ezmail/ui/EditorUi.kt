package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.Discovered

/**
 * The setup editor's state: the AccountConfig under edit plus in-flight flags.
 */
data class EditorUi(
    val existingId: String?,
    val providerId: String,
    val account: AccountConfig,
    val password: String = "",
    val showAdvanced: Boolean = false,
    val busy: Boolean = false,
    val status: String? = null,
    val error: String? = null,
    val discovered: Discovered? = null,
    val passwordVisible: Boolean = false,
)
