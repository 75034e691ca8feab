/*
 * Draws the home screen widget. Both the system update callback and the refresh broadcast end in
 * updateSingleWidget, which builds one RemoteViews for a widget id and pushes it to
 * AppWidgetManager. Phone time and the top two apps come from today's usage through
 * UsageExtractor. The overlap, SSI and true-exposure lines come from the Hub data cached by
 * HubSyncWorker, and placeholder text is shown when extraction throws or no cache exists. Tapping
 * the widget body opens MainActivity, and tapping the refresh button sends a broadcast back to
 * this provider, which then redraws every instance.
 */
package com.privetia.agent

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PriveTia — Home Screen Widget
 *
 * Shows Phone Time, Second-screening, and True combined exposure.
 */
class PriveTiaWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Set on the refresh button's intent and matched in onReceive, so both places must use
         * this same value.
         */
        const val ACTION_WIDGET_REFRESH = "com.privetia.agent.ACTION_WIDGET_REFRESH"

        /**
         * Redraws every placed instance of this provider; any exception is swallowed so the caller
         * never fails because of the widget.
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val widgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, PriveTiaWidgetProvider::class.java)
                val widgetIds = widgetManager.getAppWidgetIds(componentName)
                if (widgetIds.isNotEmpty()) {
                    for (widgetId in widgetIds) {
                        updateSingleWidget(context, widgetManager, widgetId)
                    }
                }
            } catch (e: Exception) {
                // Non-fatal
            }
        }

        /**
         * Rounds to whole minutes before splitting. For example, 3725 s gives 62.08, which rounds
         * to 62 and shows "1h 2m", while 29 s rounds to "0m".
         */
        private fun formatMins(seconds: Double): String {
            val mins = Math.round(seconds / 60.0).toInt()
            val hr = mins / 60
            val m = mins % 60
            return if (hr > 0) "${hr}h ${m}m" else "${m}m"
        }

        fun updateSingleWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_privetia)

            // Open App on click (only the main frame background)
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed because the launch comes from outside an activity, and
                // CLEAR_TOP reuses an existing MainActivity by clearing the activities above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request codes 0 and 1 keep the launch and refresh PendingIntents distinct, and the
            // immutable flag gives each one an explicit mutability.
            val launchPending = PendingIntent.getActivity(
                context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, launchPending)

            // Set refresh button click to trigger local intent refresh
            val refreshIntent = Intent(context, PriveTiaWidgetProvider::class.java).apply {
                action = ACTION_WIDGET_REFRESH
            }
            // This is an explicit broadcast to this provider, so only its onReceive sees the
            // refresh action.
            val refreshPending = PendingIntent.getBroadcast(
                context, 1, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_refresh_btn, refreshPending)

            // 1. Render Phone Time + Top Apps
            try {
                val (sessions, topApps) = UsageExtractor.extractTodayUsage(context)
                // The total comes from the sessions, not from adding up the per-app seconds.
                val totalSeconds = UsageExtractor.calculateMergedSeconds(sessions)
                views.setTextViewText(R.id.widget_phone_time, formatMins(totalSeconds))

                val topAppsStr = if (topApps.isNotEmpty()) {
                    // Shows at most two apps, for example "Maps 12m · Mail 3m".
                    topApps.take(2).joinToString(" · ") { app ->
                        "${app.appName} ${formatMins(app.seconds)}"
                    }
                } else {
                    "No app usage yet"
                }
                views.setTextViewText(R.id.widget_top_apps, topAppsStr)
            } catch (e: Exception) {
                // Any failure while reading usage replaces both lines with placeholders.
                views.setTextViewText(R.id.widget_phone_time, "--")
                views.setTextViewText(R.id.widget_top_apps, "Open app to grant access")
            }

            // 2. Render Second-screen + True exposure from cached Hub data
            val cached = HubSyncWorker.getCachedRealityForToday(context)
            if (cached != null) {
                // The pair holds the reality JSON and the time it was synced.
                val (json, timestamp) = cached
                // A missing key falls back to a default, so a partial JSON still renders.
                val trueFormatted = json.optString("true_exposure_formatted", "--")
                val secondFormatted = json.optString("second_screening_formatted", "0m")
                val ssi = json.optDouble("ssi_percent", 0.0)
                val ssiColor = json.optString("ssi_color", "#30D158")

                views.setTextViewText(R.id.widget_combined_time, trueFormatted)
                // The SSI is printed as a Double, so 12 shows as "12.0% SSI".
                views.setTextViewText(R.id.widget_ssi_text, "Overlap $secondFormatted · ${ssi}% SSI")

                try {
                    views.setTextColor(R.id.widget_ssi_text, Color.parseColor(ssiColor))
                } catch (e: Exception) {
                    // Color.parseColor throws on an unparsable string, so the same default as a
                    // missing key is used instead.
                    views.setTextColor(R.id.widget_ssi_text, Color.parseColor("#30D158"))
                }

                // Date takes epoch milliseconds. A zero or negative timestamp shows "Synced
                // today", and otherwise the label reads like "Synced 3:07 PM" in the device
                // locale.
                val syncLabel = if (timestamp > 0) {
                    val sdf = SimpleDateFormat("h:mm a", Locale.getDefault())
                    "Synced ${sdf.format(Date(timestamp))}"
                } else {
                    "Synced today"
                }
                views.setTextViewText(R.id.widget_sync_time, syncLabel)
            } else {
                // Without a cached result for today, the Hub-driven lines show placeholders in a
                // muted color.
                views.setTextViewText(R.id.widget_combined_time, "--")
                views.setTextViewText(R.id.widget_ssi_text, "Tap to sync on Wi-Fi")
                views.setTextColor(R.id.widget_ssi_text, Color.parseColor("#8E8E93"))
                views.setTextViewText(R.id.widget_sync_time, "Local only")
            }

            // Nothing on screen changes until this push, so every view must be set before it.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Redraws only the ids the system passes in.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateSingleWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call keeps the standard widget broadcasts dispatching to onUpdate. The refresh
        // intent carries no widget id, so it redraws all instances.
        super.onReceive(context, intent)
        if (intent.action == ACTION_WIDGET_REFRESH) {
            refreshAllWidgets(context)
        }
    }
}
