/*
 * Describes one interval between two timestamps for an app, with category defaulting to
 * "screen_on".
 */
package com.privetia.agent

data class SessionInterval(
    val startTs: Double,
    val endTs: Double,
    val appName: String,
    val category: String = "screen_on"
)
