/*
 * Reads today's foreground app activity from UsageStatsManager events and turns it into sessions
 * in epoch seconds plus per-app totals. getStartOfDayMs sets the query window's start at local
 * midnight, hasUsageAccess gates the read, and appLabel turns package names into display labels.
 * calculateMergedSeconds then gives the wall-clock time a list of sessions covers, counting
 * overlaps once.
 */
package com.privetia.agent

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import java.util.Calendar

object UsageExtractor {

    fun getStartOfDayMs(): Long {
        // Local midnight in the device's default time zone, the same day getTodayDateString names.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        // Any other mode, including the default mode, counts as no access.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Today's foreground sessions (epoch seconds) and per-app totals, the most used first.
     * Throws SecurityException without usage access.
     */
    fun extractTodayUsage(context: Context): Pair<List<SessionInterval>, List<AppUsageSummary>> {
        if (!hasUsageAccess(context)) throw SecurityException("Usage access not granted")
        val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usageStats.queryEvents(getStartOfDayMs(), now)

        // Package name to the time its open session started.
        val openSince = HashMap<String, Long>()
        val spans = ArrayList<Triple<String, Long, Long>>()
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                // putIfAbsent keeps the earliest resume when a package resumes again before
                // pausing, so a second activity of the same app does not restart its session.
                UsageEvents.Event.ACTIVITY_RESUMED -> openSince.putIfAbsent(event.packageName, event.timeStamp)
                // A pause with no open session, such as one whose resume fell before midnight, is
                // dropped.
                UsageEvents.Event.ACTIVITY_PAUSED -> openSince.remove(event.packageName)?.let { start ->
                    spans.add(Triple(event.packageName, start, event.timeStamp))
                }
            }
        }
        // A session still open runs to now.
        for ((pkg, start) in openSince) spans.add(Triple(pkg, start, now))

        // Each label is looked up once per package; sessions are built first, so every package is
        // in this map before the summaries read it with getValue.
        val labels = HashMap<String, String>()
        val sessions = spans.map { (pkg, start, end) ->
            SessionInterval(start / 1000.0, end / 1000.0, labels.getOrPut(pkg) { appLabel(context, pkg) })
        }
        val summaries = spans.groupBy { it.first }
            .map { (pkg, list) -> AppUsageSummary(labels.getValue(pkg), list.sumOf { (it.third - it.second) / 1000.0 }) }
            .sortedByDescending { it.seconds }
        return Pair(sessions, summaries)
    }

    private fun appLabel(context: Context, packageName: String): String {
        val pm = context.packageManager
        return try {
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            packageName
        }
    }

    /** Seconds covered by the union of the sessions: overlapping time counts once. */
    fun calculateMergedSeconds(sessions: List<SessionInterval>): Double {
        var total = 0.0
        var curStart = 0.0
        // The negative-infinity end makes the first session always open a new run, and the curEnd
        // > curStart check keeps that empty starting run out of the total.
        var curEnd = Double.NEGATIVE_INFINITY
        for (s in sessions.sortedBy { it.startTs }) {
            // Only a start strictly after the current end begins a new run, so sessions that just
            // touch are joined. Example: [3600, 4800] and [4200, 6000] merge into [3600, 6000],
            // giving 2400 s.
            if (s.startTs > curEnd) {
                if (curEnd > curStart) total += curEnd - curStart
                curStart = s.startTs
                curEnd = s.endTs
            } else if (s.endTs > curEnd) {
                curEnd = s.endTs
            }
        }
        // Adds the last run; an empty list returns 0.
        if (curEnd > curStart) total += curEnd - curStart
        return total
    }
}
