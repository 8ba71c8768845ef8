/*
 * The launcher screen, its views made in code: a field for CarKeyLink's MAC (left empty, BlePusher
 * scans by name) and a button that saves the MAC, arms the keep alarm and starts PushService. It
 * asks for the permissions that BLE scanning and connecting and the service's notification need.
 */
package com.talraria.carkey

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/** Stores the CarKeyLink MAC and starts the push service. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logs.init(this)
        val prefs = getSharedPreferences("carkey_app", Context.MODE_PRIVATE)
        val mac = EditText(this).apply {
            hint = "CarKeyLink MAC（留空则按名称扫描）"
            setText(prefs.getString("esp32_mac", ""))
        }
        val start = Button(this).apply { text = "保存并启动" }
        start.setOnClickListener {
            val m = mac.text.toString().trim()
            prefs.edit().putString("esp32_mac", m).apply()
            Logs.w("main", "start mac=$m")
            KeepAlarm.schedule(this)
            PushService.start(this)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(mac)
            addView(start)
        })
        val missing = permissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    private fun permissions(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
    }
}
