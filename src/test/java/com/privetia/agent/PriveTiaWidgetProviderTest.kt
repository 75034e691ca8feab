/*
 * Robolectric tests for the widget and for UsageExtractor, fed a fake usage-event history and
 * cached hub data written straight into privetia_prefs. Before each test, the default time zone is
 * replaced with one whose offset puts the current local time at noon. The hour offsets that use()
 * counts from local midnight therefore all fall in today's window before now, and the zone is
 * restored afterwards. Widgets are created through the AppWidgetManager shadow, and their rendered
 * views are read back by view id.
 */
package com.privetia.agent

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PriveTiaWidgetProviderTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    private val originalZone = TimeZone.getDefault()
    private var dayStart = 0L

    @Before
    fun middayClock() {
        // Local time is set near noon, so the morning's sessions below lie between midnight and now.
        val utcMsOfDay = System.currentTimeMillis() % DAY
        // Example: at 15:00 UTC, utcMsOfDay is 15 h, the offset is -3 h and local time is 12:00;
        // the offset always stays between -12 h and +12 h.
        TimeZone.setDefault(SimpleTimeZone((12 * HOUR - utcMsOfDay).toInt(), "Midday"))
        // Taken after the zone change, so it names the new local midnight, twelve hours before
        // now.
        dayStart = UsageExtractor.getStartOfDayMs()
    }

    @After
    fun restoreZone() = TimeZone.setDefault(originalZone)

    /**
     * Offsets count from local midnight; a null end leaves the session open.
     */
    private fun use(pkg: String, fromMs: Long, toMs: Long?) {
        val usage = shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usage.addEvent(pkg, dayStart + fromMs, UsageEvents.Event.ACTIVITY_RESUMED)
        if (toMs != null) usage.addEvent(pkg, dayStart + toMs, UsageEvents.Event.ACTIVITY_PAUSED)
    }

    private fun cacheReality(date: String) {
        val reality = JSONObject()
            .put("date", date)
            .put("true_exposure_formatted", "1h 5m")
            .put("second_screening_formatted", "12m")
            .put("ssi_percent", 18.5)
            .put("ssi_color", "#FF9F0A")
        // commit writes synchronously, so the widget's next render sees this reality, with a sync
        // time of 9:05 local.
        context.getSharedPreferences("privetia_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_reality_json", reality.toString())
            .putLong("last_reality_sync_ts", dayStart + 9 * HOUR + 5 * MINUTE)
            .commit()
    }

    private fun view(widgetId: Int, viewId: Int): View = widgets.getViewFor(widgetId).findViewById(viewId)

    private fun text(widgetId: Int, viewId: Int) = (view(widgetId, viewId) as TextView).text.toString()

    @Test
    fun widgetShowsPhoneTimeTopAppsAndTheHubsReality() {
        val maps = PackageInfo().apply {
            packageName = "com.example.maps"
            // Maps is installed with a label, while com.example.chat is not installed, so chat's
            // label falls back to its package name.
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.maps"; nonLocalizedLabel = "Maps" }
        }
        shadowOf(context.packageManager).installPackage(maps)
        use("com.example.chat", 1 * HOUR, 1 * HOUR + 10 * MINUTE)
        use("com.example.maps", 2 * HOUR, 2 * HOUR + 30 * MINUTE)
        cacheReality(HubSyncWorker.getTodayDateString())

        val id = widgets.createWidget(PriveTiaWidgetProvider::class.java, R.layout.widget_privetia)

        // 10m of chat plus 30m of Maps; the top apps list the longer use first.
        assertEquals("40m", text(id, R.id.widget_phone_time))
        assertEquals("Maps 30m · com.example.chat 10m", text(id, R.id.widget_top_apps))
        assertEquals("1h 5m", text(id, R.id.widget_combined_time))
        assertEquals("Overlap 12m · 18.5% SSI", text(id, R.id.widget_ssi_text))
        // #FF9F0A is parsed with full alpha.
        assertEquals(0xFFFF9F0A.toInt(), (view(id, R.id.widget_ssi_text) as TextView).currentTextColor)
        // The dot stands for whatever space character the time format puts before AM.
        assertTrue(text(id, R.id.widget_sync_time).matches(Regex("Synced 9:05.AM")))
    }

    @Test
    fun widgetFallsBackWithoutTodaysRealityOrUsageAccess() {
        val id = widgets.createWidget(PriveTiaWidgetProvider::class.java, R.layout.widget_privetia)
        // With no cached reality and no usage events, the widget shows its local-only defaults.
        assertEquals("--", text(id, R.id.widget_combined_time))
        assertEquals("Tap to sync on Wi-Fi", text(id, R.id.widget_ssi_text))
        assertEquals("Local only", text(id, R.id.widget_sync_time))
        assertEquals("0m", text(id, R.id.widget_phone_time))
        assertEquals("No app usage yet", text(id, R.id.widget_top_apps))

        // A cached reality dated another day is ignored, and denied usage access replaces the
        // phone figures.
        cacheReality("2000-01-01")
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        PriveTiaWidgetProvider.refreshAllWidgets(context)
        assertEquals("--", text(id, R.id.widget_combined_time))
        assertEquals("--", text(id, R.id.widget_phone_time))
        assertEquals("Open app to grant access", text(id, R.id.widget_top_apps))
    }

    @Test
    fun refreshButtonRerendersAndTapOpensTheApp() {
        // Created before the reality is cached, so the first render lacks it and the refresh must
        // pick it up.
        val id = widgets.createWidget(PriveTiaWidgetProvider::class.java, R.layout.widget_privetia)
        cacheReality(HubSyncWorker.getTodayDateString())

        view(id, R.id.widget_refresh_btn).performClick()
        // Lets the work posted by the refresh click run before the text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1h 5m", text(id, R.id.widget_combined_time))

        view(id, R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
    }

    @Test
    fun overlappingSessionsCountOnceAndAnOpenSessionRunsToNow() {
        // Chat from 1:00 to 1:20 and Maps from 1:10 to 1:40 merge into 1:00 to 1:40, which is 2400
        // s.
        use("com.example.chat", 1 * HOUR, 1 * HOUR + 20 * MINUTE)
        use("com.example.maps", 1 * HOUR + 10 * MINUTE, 1 * HOUR + 40 * MINUTE)
        // Music is never paused, so its session runs until the moment of extraction.
        use("com.example.music", 3 * HOUR, null)

        val before = System.currentTimeMillis() / 1000.0
        val (sessions, summaries) = UsageExtractor.extractTodayUsage(context)
        val after = System.currentTimeMillis() / 1000.0

        val open = sessions.single { it.appName == "com.example.music" }
        assertTrue(open.endTs in before..after)
        val closed = sessions.filter { it.appName != "com.example.music" }
        assertEquals(40 * 60.0, UsageExtractor.calculateMergedSeconds(closed), 0.001)
        // Music's open session of about nine hours sorts first and is dropped, leaving Maps at
        // 1800 s and chat at 1200 s.
        assertEquals(listOf(30 * 60.0, 20 * 60.0), summaries.drop(1).map { it.seconds })
    }

    companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
    }
}
