/*
 * The foreground service that keeps the push loop running. onCreate starts BlePusher with the MAC
 * stored by MainActivity (none: scan by name) and a worker thread that connects CarReader, retrying
 * every few seconds, then samples the car a few times a second and hands each D: line to BlePusher
 * on the main thread, where its callbacks and retries run. A dropped adb link is connected again on
 * the next turn. BlePusher's state is the notification's text. onDestroy ends all of it.
 */
package com.talraria.carkey

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlin.concurrent.thread

/** Reads the car over adb and pushes D: lines to CarKeyLink over BLE. */
class PushService : Service() {

    companion object {
        /** True from onCreate to onDestroy; BootReceiver leaves a running service alone. */
        @Volatile var alive = false
        private const val CHANNEL = "push"
        private const val NOTE_ID = 1
        private const val RETRY_MS = 3000L
        private const val PAUSE_MS = 250L

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, PushService::class.java))
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var notes: NotificationManager
    private lateinit var ble: BlePusher
    @Volatile private var reader: CarReader? = null
    @Volatile private var running = false
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        alive = true
        Logs.init(this)
        notes = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notes.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(NOTE_ID, note("启动…"))
        ble = BlePusher(this) { state ->
            Logs.w("svc", "ble $state")
            notes.notify(NOTE_ID, note(state))
        }
        ble.start(getSharedPreferences("carkey_app", Context.MODE_PRIVATE).getString("esp32_mac", null))
        running = true
        worker = thread(name = "carkey-push") { loop() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun loop() {
        val r = CarReader(this).also { reader = it }
        try {
            while (running) {
                if (!r.isConnected() && !r.connect()) {
                    Logs.w("svc", "adb connect failed, retry in ${RETRY_MS}ms")
                    Thread.sleep(RETRY_MS)
                    continue
                }
                val line = r.sample().toLine()
                r.debugTick()
                main.post { ble.send(line) }
                Thread.sleep(PAUSE_MS)
            }
        } catch (_: InterruptedException) {
            // onDestroy ends the loop.
        }
    }

    private fun note(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()

    override fun onDestroy() {
        alive = false
        running = false
        worker?.interrupt()
        ble.stop()
        reader?.disconnect()
        super.onDestroy()
    }
}
