/*
 * Keeps a hub address and device name, syncs today's phone usage to the PC Hub, and can scan the
 * Wi-Fi subnet for a hub. Both inputs are saved in the privetia_prefs preferences and reloaded on
 * create. Sync and scan run on plain background threads and post their outcome back with
 * runOnUiThread, where the status text changes. A scan that finds a hub writes the address into
 * the input and calls syncNow, so a detected hub is synced at once.
 */
package com.privetia.agent

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

/**
 * The app's screen: hub address, optional device name, Sync Now and Auto-Detect PC Hub.
 */
class MainActivity : Activity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var hubAddressInput: EditText
    private lateinit var deviceNameInput: EditText
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("privetia_prefs", MODE_PRIVATE)
        hubAddressInput = findViewById(R.id.hub_address_input)
        deviceNameInput = findViewById(R.id.device_name_input)
        statusText = findViewById(R.id.status_text)

        hubAddressInput.setText(prefs.getString("hub_address", ""))
        deviceNameInput.setText(prefs.getString("custom_device_name", ""))
        findViewById<Button>(R.id.sync_button).setOnClickListener { syncNow() }
        findViewById<Button>(R.id.detect_button).setOnClickListener { autoDetect() }

        // The widget's "Tap to sync on Wi-Fi" lands here, so each start syncs once.
        syncNow()
    }

    private fun syncNow() {
        val address = hubAddressInput.text.toString().trim()
        // Inputs are saved before the access check, so what was typed survives a trip to the
        // settings screen.
        prefs.edit()
            .putString("hub_address", address)
            .putString("custom_device_name", deviceNameInput.text.toString().trim())
            .apply()

        // Without usage access nothing is sent, and after granting it the user must tap Sync
        // again.
        if (!UsageExtractor.hasUsageAccess(this)) {
            statusText.text = "Usage access is needed: allow PriveTia in the list, then come back."
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            return
        }

        statusText.text = "Syncing…"
        Thread {
            // Network work stays off the main thread; the result's message is shown as it is,
            // whether it reports success or an error.
            val result = HubSyncWorker.syncWithHub(this, address)
            runOnUiThread {
                statusText.text = result.message
                PriveTiaWidgetProvider.refreshAllWidgets(this)
            }
        }.start()
    }

    private fun autoDetect() {
        statusText.text = "Looking for your PC Hub on this Wi-Fi…"
        Thread {
            val found = findHubOnWifi()
            runOnUiThread {
                if (found == null) {
                    statusText.text = "No PC Hub found on this Wi-Fi."
                } else {
                    hubAddressInput.setText(found.first)
                    statusText.text = "Found ${found.second} at ${found.first}."
                    syncNow()
                }
            }
        }.start()
    }

    /** Probes the 254 hosts of the phone's Wi-Fi /24; the first hub to answer gives (address, PC name). */
    private fun findHubOnWifi(): Pair<String, String>? {
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        // Without a Wi-Fi connection ip stays 0 and no probing happens.
        if (ip == 0) return null
        // WifiInfo keeps the address with its first octet in the lowest byte.
        val prefix = "${ip and 0xff}.${(ip shr 8) and 0xff}.${(ip shr 16) and 0xff}"

        // Up to 32 probes run at once, and the completion service hands back results in the order
        // the probes finish, not by host number.
        val pool = Executors.newFixedThreadPool(32)
        val probes = ExecutorCompletionService<Pair<String, String>?>(pool)
        for (host in 1..254) {
            val address = "$prefix.$host"
            probes.submit { HubSyncWorker.fetchHubPcName(address)?.let { Pair(address, it) } }
        }
        try {
            // Each take waits for the next finished probe, so the first hub to answer wins even if
            // a lower host number is slower; after 254 takes every probe has finished.
            repeat(254) { probes.take().get()?.let { return it } }
        } finally {
            // Interrupts probes still running, whether a hub was found or the loop ended or threw.
            pool.shutdownNow()
        }
        return null
    }
}
