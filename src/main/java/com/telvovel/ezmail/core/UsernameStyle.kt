package com.telvovel.ezmail.core

/** How an account's username is shown: the full address or just the part before the "@". */
enum class UsernameStyle { FULL_ADDRESS, LOCAL_PART }
