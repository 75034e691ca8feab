/*
 * Robolectric tests drive MainActivity and HubSyncWorker against two loopback servers started once
 * per class: a Python hub process on port 8765 named Office PC, and a JDK HttpServer on an
 * ephemeral port that acts as some unrelated service. The activity tests click buttons, then call
 * awaitStatus, which sleeps and idles the main looper so the runOnUiThread posts from background
 * threads get to run. The hub's output goes to a temp log file that the sync test reads to see
 * what reached the hub. The other server's status reply is switched through statusBody.
 */
package com.privetia.agent

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    private fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until the status leaves the given in-progress texts. */
    private fun awaitStatus(activity: MainActivity, vararg busy: String): String {
        val status = activity.findViewById<TextView>(R.id.status_text)
        val deadline = System.currentTimeMillis() + 15_000
        // Loops while the text is one of the busy texts, and fails after 15 seconds so a hung sync
        // cannot hang the run.
        while (status.text.toString() in busy) {
            assertTrue("still '${status.text}'", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            // Idling runs the callbacks posted to the main looper, such as the status update and
            // widget refresh.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return status.text.toString()
    }

    @Test
    fun syncSendsTheTypedNameAndTheWidgetShowsTheHubsReality() {
        val now = System.currentTimeMillis()
        val usage = shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usage.addEvent("com.example.chat", now - 20 * 60_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.example.chat", now - 5 * 60_000, UsageEvents.Event.ACTIVITY_PAUSED)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(PriveTiaWidgetProvider::class.java, R.layout.widget_privetia)

        val activity = startApp()
        // onCreate syncs at once with the still empty address, and the test expects this message
        // from that first sync.
        assertEquals("Enter your PC Hub address or tap Auto-Detect PC Hub.", awaitStatus(activity, "Syncing…"))
        activity.findViewById<EditText>(R.id.hub_address_input).setText("127.0.0.1")
        activity.findViewById<EditText>(R.id.device_name_input).setText("Den Phone")
        activity.findViewById<View>(R.id.sync_button).performClick()

        assertTrue(awaitStatus(activity, "Syncing…").matches(Regex("Synced (\\d+h )?\\d+m with Office PC\\.")))
        // The hub's log shows that the typed device name was sent.
        assertTrue(hubLog.readText().contains("sync from Den Phone ("))
        val widget = widgets.getViewFor(widgetId)
        val phoneTime = widget.findViewById<TextView>(R.id.widget_phone_time).text
        // The widget asserts expect the hub's reply to give a combined time equal to the phone
        // time and to report no overlap.
        assertEquals(phoneTime, widget.findViewById<TextView>(R.id.widget_combined_time).text)
        assertEquals("Overlap 0m · 0.0% SSI", widget.findViewById<TextView>(R.id.widget_ssi_text).text.toString())
    }

    @Test
    fun autoDetectFindsTheHubOnTheWifiSubnetAndSyncs() {
        val activity = startApp()
        awaitStatus(activity, "Syncing…")
        val detect = activity.findViewById<View>(R.id.detect_button)
        detect.performClick()
        // No connection info is set yet, so the address reads as 0 and the scan returns null
        // without probing.
        assertEquals("No PC Hub found on this Wi-Fi.", awaitStatus(activity, "Looking for your PC Hub on this Wi-Fi…"))

        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
        detect.performClick()
        // Both busy texts are waited out, because a found hub leads straight into syncNow.
        val status = awaitStatus(activity, "Syncing…", "Looking for your PC Hub on this Wi-Fi…")
        assertEquals("127.0.0.1", activity.findViewById<EditText>(R.id.hub_address_input).text.toString())
        assertTrue(status, status.endsWith("with Office PC."))
    }

    @Test
    fun withoutUsageAccessTheAppOpensUsageAccessSettings() {
        // MODE_IGNORED denies usage access, so the sync in onCreate opens the settings screen
        // instead of syncing.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        val activity = startApp()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.findViewById<TextView>(R.id.status_text).text.startsWith("Usage access is needed"))
    }

    @Test
    fun syncErrorsKeepTheirOwnMessages() {
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
        // so the connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(
            "PC Hub is not accepting connections at 127.0.0.1:$closedPort. Start PriveTia on your PC and try again.",
            HubSyncWorker.syncWithHub(context, "127.0.0.1:$closedPort").message
        )
        // The other server answers /api/sync with 500, so this checks the error-code message.
        assertEquals(
            "PC Hub responded with error code 500. Please restart PriveTia on your PC.",
            HubSyncWorker.syncWithHub(context, "http://127.0.0.1:${otherServer.address.port}/").message
        )
    }

    @Test
    fun fetchHubPcNameNeedsTheMarkerAndNamesAnUnnamedHub() {
        val address = "127.0.0.1:${otherServer.address.port}"
        // A status reply without the hub's service value does not count as a hub.
        statusBody = """{"service": "web server"}"""
        assertNull(HubSyncWorker.fetchHubPcName(address))
        // A blank pc_name falls back to the generic name PC Hub.
        statusBody = """{"service": "PriveTia Reality Hub", "pc_name": " "}"""
        assertEquals("PC Hub", HubSyncWorker.fetchHubPcName(address))
    }

    companion object {
        private lateinit var hub: java.lang.Process
        private val hubLog: File = File.createTempFile("hub", ".log").apply { deleteOnExit() }
        /**
         * Volatile because the test thread writes it and the server's handler thread reads it.
         */
        @Volatile private var statusBody = ""

        /** Some other server on loopback: /api/status answers statusBody, /api/sync answers 500. */
        private val otherServer: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

        @BeforeClass
        @JvmStatic
        fun startServers() {
            // Fixed port 8765 and the name Office PC are what the sync asserts rely on; the hub's
            // stdout and stderr both go to hubLog.
            hub = ProcessBuilder("python3", "stubs/hub.py", "--port", "8765", "--name", "Office PC")
                .redirectErrorStream(true).redirectOutput(hubLog).start()
            otherServer.createContext("/api/status") { ex ->
                val body = statusBody.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            // A length of -1 sends the 500 with no body.
            otherServer.createContext("/api/sync") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
            otherServer.start()
            val deadline = System.currentTimeMillis() + 10_000
            // Polls until the hub accepts a connection, for up to 10 seconds, and puts the hub's
            // log in the failure message.
            while (runCatching { Socket("127.0.0.1", 8765).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline) { "hub stand-in did not start: ${hubLog.readText()}" }
                Thread.sleep(50)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            hub.destroy()
            otherServer.stop(0)
        }
    }
}
