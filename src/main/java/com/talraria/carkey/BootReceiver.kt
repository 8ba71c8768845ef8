/*
 * Reacts to boot, package-replace, user-present and its own keep and repair broadcasts by arming
 * the keep-alive alarm and, when a device MAC is stored, starting PushService and queuing repair
 * alarms. Keep, repair and user-present events return early while PushService.alive is set, so a
 * running service is left alone. Boot-type events queue three repair alarms, and the other events
 * queue one.
 */
package com.talraria.carkey

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the push service and arms the keep-alive alarm on boot, update and keep/repair events.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Any broadcast whose action is not in this set is ignored; the two custom actions are
         * checked against PushService.alive before anything else is done.
         */
        val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.LOCKED_BOOT_COMPLETED",
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_USER_PRESENT,
            "android.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.HTC.QUICKBOOT_POWERON",
            "com.talraria.carkey.action.KEEP",
            "com.talraria.carkey.action.REPAIR"
        )
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // A null action ends the call before logging is initialised.
        val action = intent.action ?: return
        if (action !in ACTIONS) return

        // Initialised first because every branch below may log.
        Logs.init(ctx)
        // The stored MAC decides only whether the service is started; the alarm is armed either
        // way.
        val mac = ctx.getSharedPreferences("carkey_app", Context.MODE_PRIVATE)
            .getString("esp32_mac", null)

        // Alarm/service keepalive: if the service is alive do nothing.
        if ((action == "com.talraria.carkey.action.KEEP" || action == "com.talraria.carkey.action.REPAIR") &&
            PushService.alive
        ) {
            Logs.w("boot", "$action -> alive, skip")
            return
        }

        // USER_PRESENT with the service still marked alive: nothing to do.
        if (action == Intent.ACTION_USER_PRESENT && PushService.alive) {
            Logs.w("boot", "USER_PRESENT -> alive, skip")
            return
        }

        Logs.w("boot", "boot event $action, mac=$mac, alive=${PushService.alive}")

        // Arm the keep-alive alarm unconditionally.
        KeepAlarm.schedule(ctx)

        // A null, empty or whitespace-only MAC stops here, after the alarm is already armed.
        if (mac.isNullOrBlank()) {
            Logs.w("boot", "no mac, keep alarm armed only")
            return
        }

        try { PushService.start(ctx) } catch (t: Throwable) { /* ignored; the repair alarms below still fire */ }

        // Re-anchor the repair alarm at short/long intervals after a reboot
        val first = action == Intent.ACTION_BOOT_COMPLETED ||
                action == "android.intent.action.LOCKED_BOOT_COMPLETED" ||
                action == "android.intent.action.QUICKBOOT_POWERON" ||
                action == "android.intent.action.HTC.QUICKBOOT_POWERON"
        // Example: BOOT_COMPLETED yields three repair requests at delays 8_000, 20_000 and 90_000,
        // while MY_PACKAGE_REPLACED or USER_PRESENT with the service not alive yields only 8_000.
        if (first) {
            KeepAlarm.repairSoon(ctx, 8_000)
            KeepAlarm.repairSoon(ctx, 20_000)
            KeepAlarm.repairSoon(ctx, 90_000)
        } else {
            KeepAlarm.repairSoon(ctx, 8_000)
        }
    }
}
