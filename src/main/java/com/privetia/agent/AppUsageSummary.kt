/*
 * Holds one app's display name and its usage time in seconds.
 */
package com.privetia.agent

data class AppUsageSummary(
    val appName: String,
    val seconds: Double
)
