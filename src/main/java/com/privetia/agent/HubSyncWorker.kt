/*
 * Sends today's app usage sessions from this device to a hub on the local network over plain HTTP,
 * and keeps the device's identity and the hub's replies in the "privetia_prefs" shared
 * preferences. syncWithHub is the main path: it normalizes the address, gathers sessions through
 * UsageExtractor, adds the stable id and resolved name, posts JSON to /api/sync and, on a 200
 * reply, stores the hub's name and its reality object. getCachedRealityForToday later reads that
 * stored object back, and fetchHubPcName probes /api/status briefly to tell whether an address
 * hosts a hub. Network and parse failures become null or a failed SyncResult, never a thrown
 * exception.
 */
package com.privetia.agent

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object HubSyncWorker {
    
    /**
     * Returns the same id on every call once one is stored, so the hub can match repeat syncs from
     * this device.
     */
    fun getOrGenerateStableDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("privetia_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getString("stable_device_id", null)
        // An empty stored value counts as missing, so a new id is made and written over it.
        if (!saved.isNullOrEmpty()) return saved
        
        // Get Android ID
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // Only the first 8 characters are kept, from the Android ID or else a random UUID, each
        // behind an "android_" prefix.
        val newId = if (androidId.isNotEmpty()) {
            "android_${androidId.take(8)}"
        } else {
            val uuid = java.util.UUID.randomUUID().toString()
            "android_${uuid.take(8)}"
        }
        // apply() writes in the background, but later reads in this process already see the new
        // value.
        prefs.edit().putString("stable_device_id", newId).apply()
        return newId
    }

    /**
     * Chooses a display name in order: the user's custom name, then the system device name, then a
     * label built from the manufacturer.
     */
    fun getResolvedDeviceName(context: Context): String {
        val prefs = context.getSharedPreferences("privetia_prefs", Context.MODE_PRIVATE)
        val custom = prefs.getString("custom_device_name", "")?.trim().orEmpty()
        if (custom.isNotEmpty()) return custom

        // Use the system device name unless it is an SM-* model code.
        val globalName = try {
            // Any failure reading the global setting is treated like an absent name.
            Settings.Global.getString(context.contentResolver, "device_name")
        } catch (_: Exception) {
            null
        }
        // A name starting with "SM-" in any letter case is passed over for the manufacturer label.
        if (!globalName.isNullOrEmpty() && !globalName.startsWith("SM-", ignoreCase = true)) {
            return globalName
        }

        // Only the first letter is title-cased, so "abc" gives "Abc Phone", and a null
        // manufacturer gives "Android Phone".
        val manufacturer = Build.MANUFACTURER
            ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            ?: "Android"
        return if (manufacturer.equals("samsung", ignoreCase = true)) {
            "Galaxy Phone"
        } else {
            "$manufacturer Phone"
        }
    }

    fun normalizeHostPort(raw: String): String {
        val clean = raw.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore("/")
            .trim()
        // An empty or blank input stays empty, which callers treat as "no address".
        return if (clean.isNotEmpty() && !clean.contains(":")) "$clean:8765" else clean
    }

    /**
     * Returns the hub's name, or null when the address is blank, unreachable, slow past timeoutMs
     * or not a hub; the short default keeps probing many addresses quick.
     */
    fun fetchHubPcName(rawHostPort: String, timeoutMs: Int = 700): String? {
        val clean = normalizeHostPort(rawHostPort)
        if (clean.isEmpty()) return null
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("http://$clean/api/status")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Accept", "application/json")
            // Returning inside try still runs the finally block, so the connection is closed.
            if (conn.responseCode != 200) return null

            val body = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            // A 200 body without this marker text counts as "no hub", so other servers on the port
            // are not taken for one.
            if (!body.contains("PriveTia Reality Hub")) return null
            // A blank or missing pc_name becomes "PC Hub", and a body that is not valid JSON is
            // caught and gives null.
            JSONObject(body).optString("pc_name", "").trim().ifEmpty { "PC Hub" }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    // Helpers for the cached reality data
    fun getTodayDateString(): String {
        // Uses the device's default time zone, so "today" follows the local calendar day.
        return java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
    }

    /**
     * Returns the stored reality object with its save time in milliseconds, but only when the
     * object's "date" field equals today's date string; otherwise, or if the JSON cannot be
     * parsed, it returns null.
     */
    fun getCachedRealityForToday(context: Context): Pair<JSONObject, Long>? {
        val prefs = context.getSharedPreferences("privetia_prefs", Context.MODE_PRIVATE)
        val jsonStr = prefs.getString("last_reality_json", null) ?: return null
        // A missing timestamp reads as 0.
        val ts = prefs.getLong("last_reality_sync_ts", 0L)
        return try {
            val json = JSONObject(jsonStr)
            if (json.optString("date", "") == getTodayDateString()) {
                Pair(json, ts)
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Posts today's full session list and turns every outcome into a SyncResult whose message is
     * shown to the user.
     */
    fun syncWithHub(context: Context, rawHubAddress: String): SyncResult {
        val hostPort = normalizeHostPort(rawHubAddress)
        if (hostPort.isEmpty()) {
            return SyncResult(
                success = false,
                message = "Enter your PC Hub address or tap Auto-Detect PC Hub."
            )
        }
        val urlString = "http://$hostPort/api/sync"
        // Only the session list is used; the second value from extractTodayUsage is dropped.
        val (sessions, _) = UsageExtractor.extractTodayUsage(context)
        val deviceId = getOrGenerateStableDeviceId(context)
        val deviceName = getResolvedDeviceName(context)
        // Converts the day start from milliseconds to seconds as a decimal, sent below as
        // replace_day_start_ts.
        val dayStartTs = UsageExtractor.getStartOfDayMs() / 1000.0
        val totalSec = UsageExtractor.calculateMergedSeconds(sessions)

        var conn: HttpURLConnection? = null
        try {
            val payload = JSONObject()
            payload.put("device_id", deviceId)
            payload.put("device_name", deviceName)
            payload.put("device_type", "android")
            payload.put("replace_day_start_ts", dayStartTs)
            
            val sessionsArray = JSONArray()
            for (s in sessions) {
                val obj = JSONObject()
                obj.put("start_ts", s.startTs)
                obj.put("end_ts", s.endTs)
                obj.put("app_name", s.appName)
                obj.put("category", s.category)
                sessionsArray.put(obj)
            }
            payload.put("sessions", sessionsArray)

            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.doInput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")

            // The body is encoded as UTF-8 and the writer is closed before responseCode is read,
            // which sends the request.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val responseCode = conn.responseCode
            if (responseCode == 200) {
                // A failure reading the 200 body leaves the text empty, and the sync still counts
                // as successful.
                val responseText = try {
                    BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                } catch (_: Exception) {
                    ""
                }
                val prefs = context.getSharedPreferences("privetia_prefs", Context.MODE_PRIVATE)
                // Falls back to the previously stored hub name when the reply omits one.
                var hubName = prefs.getString("hub_pc_name", "")?.trim().orEmpty()
                var cachedReality: JSONObject? = null

                if (responseText.isNotEmpty()) {
                    try {
                        val responseJson = JSONObject(responseText)
                        val incomingHubName = responseJson.optString("pc_name", "").trim()
                        if (incomingHubName.isNotEmpty()) {
                            hubName = incomingHubName
                            prefs.edit().putString("hub_pc_name", incomingHubName).apply()
                        }

                        // ─── Extract and cache fresh reality data ───
                        val realityObj = responseJson.optJSONObject("reality")
                        // The reality object is saved together with the current time, which
                        // getCachedRealityForToday returns as its timestamp.
                        if (realityObj != null) {
                            cachedReality = realityObj
                            prefs.edit()
                                .putString("last_reality_json", realityObj.toString())
                                .putLong("last_reality_sync_ts", System.currentTimeMillis())
                                .apply()
                        }
                    } catch (_: Exception) {
                        // Ignore malformed response payloads; the sync itself already succeeded.
                    }
                }

                val connectedHubName = hubName.ifEmpty { "your PC" }
                // With 3725 seconds, dividing by 60 and rounding gives 62 minutes, shown as "1h
                // 2m"; 45 minutes would show as "45m".
                val totalMins = Math.round(totalSec / 60).toInt()
                val hours = totalMins / 60
                val mins = totalMins % 60
                val timeStr = if (hours > 0) "${hours}h ${mins}m" else "${mins}m"
                
                return SyncResult(
                    success = true,
                    message = "Synced $timeStr with $connectedHubName.",
                    sessionsCount = sessions.size,
                    totalSeconds = totalSec,
                    realityJson = cachedReality
                )
            } else {
                // Any status other than 200 is a failure, even when the server replies.
                return SyncResult(
                    success = false,
                    message = "PC Hub responded with error code $responseCode. Please restart PriveTia on your PC."
                )
            }
        } catch (e: SocketTimeoutException) {
            // Catches are checked in order, so each specific network error gets its own message
            // before the general Exception case.
            return SyncResult(
                success = false,
                message = "Could not reach PC Hub at $hostPort. Confirm PriveTia is open on your PC and both devices share the same Wi-Fi."
            )
        } catch (e: java.net.ConnectException) {
            return SyncResult(
                success = false,
                message = "PC Hub is not accepting connections at $hostPort. Start PriveTia on your PC and try again."
            )
        } catch (e: java.net.NoRouteToHostException) {
            return SyncResult(
                success = false,
                message = "PC at $hostPort is not on your current Wi-Fi network. Tap Auto-Detect PC Hub to refresh."
            )
        } catch (e: java.net.UnknownHostException) {
            return SyncResult(
                success = false,
                message = "Invalid address '$hostPort'. Tap Auto-Detect PC Hub or scan the QR code from your PC."
            )
        } catch (e: Exception) {
            return SyncResult(
                success = false,
                message = "Could not connect to $hostPort. Ensure PriveTia is running on your PC and tap Auto-Detect PC Hub."
            )
        } finally {
            // Runs on every return path, including the error branches.
            conn?.disconnect()
        }
    }
}
