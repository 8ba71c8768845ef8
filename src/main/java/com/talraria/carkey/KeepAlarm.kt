/*
 * Arms the alarms that bring BootReceiver back: a repeating inexact KEEP alarm every 15 minutes,
 * and one-off REPAIR alarms. Each repair delay gets its own PendingIntent (the delay is its request
 * code), so the 8 s, 20 s and 90 s alarms a boot asks for stay armed side by side.
 */
package com.talraria.carkey

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Keep-alive and repair alarms delivered to BootReceiver. */
object KeepAlarm {
    private const val KEEP = "com.talraria.carkey.action.KEEP"
    private const val REPAIR = "com.talraria.carkey.action.REPAIR"
    private const val KEEP_EVERY_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

    private fun pending(ctx: Context, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, code, Intent(action).setClass(ctx, BootReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun schedule(ctx: Context) {
        alarms(ctx).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + KEEP_EVERY_MS,
            KEEP_EVERY_MS, pending(ctx, KEEP, 0)
        )
    }

    fun repairSoon(ctx: Context, delayMs: Long) {
        alarms(ctx).set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs,
            pending(ctx, REPAIR, delayMs.toInt())
        )
        Logs.w("alarm", "repair in ${delayMs}ms")
    }
}
