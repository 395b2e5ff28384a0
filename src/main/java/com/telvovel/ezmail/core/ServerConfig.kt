package com.telvovel.ezmail.core

/** One mail server endpoint. */
data class ServerConfig(
    val host: String,
    val port: Int,
    val security: Security,
)
