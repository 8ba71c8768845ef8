/*
 * Runs the whole start path on Robolectric, with HeadUnit answering adb and CarKeyLink answering
 * BLE. The activity saves CarKeyLink's MAC and starts PushService, and the test creates that
 * service from the recorded intent. Head unit values must then arrive as D: lines. Midway a new
 * HeadUnit with another speed takes over, so the worker has to connect again. After destroy no
 * further line may arrive.
 */
package com.talraria.carkey

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.talraria.carkey.stubs.CarKeyLink
import com.talraria.carkey.stubs.HeadUnit
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start example: Robolectric plays Android, the stand-ins the head unit and CarKeyLink. */
@RunWith(RobolectricTestRunner::class)
class StartExampleTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The real sleep gives the service's worker thread time for adb reads, and idleFor then runs
     * what it posted to the main looper, such as ble.send and the GATT callbacks; 4000 ms means 40
     * such rounds.
     */
    private fun runFor(ms: Long) = repeat((ms / 100).toInt()) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun headUnit(speed: Float) = HeadUnit().apply {
        props[1013 to -1807745016] = speed   // speed, km/h
        props[1011 to 555745336] = 4         // gear
        props[1001 to 692060168] = 1         // front-left door open
        props[1032 to 1081081864] = 2        // locked
    }

    @Test
    fun headUnitValuesReachCarKeyLink() {
        var headUnit = headUnit(87.5f)
        val link = CarKeyLink(app)
        // Granted up front so the activity finds none of its permissions missing.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (views.getChildAt(0) as EditText).setText(link.mac)
        (views.getChildAt(1) as Button).performClick()

        // Built from the intent that PushService.start recorded, because Robolectric does not
        // create a service that is only started.
        val controller = Robolectric.buildService(PushService::class.java, shadowOf(app).nextStartedService)
        controller.create().startCommand(0, 1)
        runFor(4_000)
        assertTrue(PushService.alive)
        val notes = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(notes).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT)
        // The notification text follows BlePusher's latest state, here ready with CarKeyLink's
        // MAC.
        assertEquals("就绪（${link.mac}）", shown.toString())

        // Closing this HeadUnit breaks the worker's adb link, and the next one reports 12 km/h.
        headUnit.close()
        headUnit = headUnit(12f)
        // Long enough for one failed connect and its retry, should the worker try before the bind.
        runFor(5_000)
        controller.destroy()
        // Taken after destroy, so the equal count below shows that no line reaches CarKeyLink once
        // the service is gone.
        val count = link.received.size
        runFor(1_000)
        headUnit.close()

        link.received.forEach { println("CarKeyLink received: $it") }
        assertFalse(PushService.alive)
        assertEquals(count, link.received.size)
        // 87.5 prints with one decimal, gear 4 as gear=4, and the open front-left door as doors=1.
        assertTrue(link.received.any { it.startsWith("D:speed=87.5,") && it.contains("gear=4,doors=1,") })
        // The last line carries the second head unit's speed, so the worker reconnected, and 12
        // prints as 12.0.
        assertTrue(link.received.last().startsWith("D:speed=12.0,"))
        assertTrue(link.received.last().contains(",lock=2,"))
    }
}
