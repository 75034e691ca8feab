/*
 * Reports a sync's success and message, with optional session count, total seconds and reality
 * JSON.
 */
package com.privetia.agent

import org.json.JSONObject

data class SyncResult(
    val success: Boolean,
    val message: String,
    val sessionsCount: Int = 0,
    val totalSeconds: Double = 0.0,
    val realityJson: JSONObject? = null
)
