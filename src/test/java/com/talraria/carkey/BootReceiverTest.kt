/*
 * Checks BootReceiver's choices through Robolectric's alarm and service shadows. armed() reads
 * each scheduled alarm's saved intent, requires it to target BootReceiver and keeps only its
 * action suffix, KEEP or REPAIR. A boot with no stored MAC only arms KEEP. With a MAC it also
 * starts PushService and arms REPAIR alarms 8, 20 and 90 s out. With PushService.alive set, KEEP
 * and an unrelated action start nothing.
 */
package com.talraria.carkey

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val started = shadowOf(app)

    private fun receive(action: String) = BootReceiver().onReceive(app, Intent(action))
    private fun armed() = alarms.scheduledAlarms.map {
        val intent = shadowOf(it.operation).savedIntent
        assertEquals(BootReceiver::class.java.name, intent.component?.className)
        intent.action!!.substringAfterLast('.')
    }.sorted()

    /**
     * alive lives in PushService's companion, so the true set in the test would otherwise carry
     * into later tests.
     */
    @After
    fun notAlive() { PushService.alive = false }

    @Test
    fun bootStartsTheServiceAndArmsAlarmsWhileKeepAndStrangersAreLeftAlone() {
        receive(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(listOf("KEEP"), armed())
        assertNull(started.nextStartedService)

        app.getSharedPreferences("carkey_app", Context.MODE_PRIVATE).edit()
            .putString("esp32_mac", "24:6F:28:1A:2B:3C").commit()
        receive(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(PushService::class.java.name, started.nextStartedService.component?.className)
        // Two boots still leave one KEEP: KeepAlarm uses request code 0 and the same intent both
        // times, so the second replaces the first, while each REPAIR uses its delay as request
        // code and all three stay.
        assertEquals(listOf("KEEP", "REPAIR", "REPAIR", "REPAIR"), armed())
        // Nothing advances the clock between arming and this check, so trigger time minus now
        // gives back each delay.
        assertEquals(
            listOf(8_000L, 20_000L, 90_000L, AlarmManager.INTERVAL_FIFTEEN_MINUTES),
            alarms.scheduledAlarms.map { it.triggerAtTime - android.os.SystemClock.elapsedRealtime() }.sorted()
        )

        PushService.alive = true
        receive("com.talraria.carkey.action.KEEP")
        receive("android.intent.action.SCREEN_ON")
        // nextStartedService hands out each recorded start once, and the boot's start was taken
        // above, so null means neither of these two receives started the service.
        assertNull(started.nextStartedService)
    }
}
