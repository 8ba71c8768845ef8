/*
 * Drives BlePusher on Robolectric's main looper against CarKeyLink, whose scan results, connects
 * and write confirmations are all posted to that looper, so nothing moves until idle() runs it.
 * One test starts with no MAC and checks the name scan and how queued lines reach the
 * characteristic. The other starts with a MAC and walks through drops, timed reconnects, a fall
 * back to scanning, and stop.
 */
package com.talraria.carkey

import android.os.Looper
import com.talraria.carkey.stubs.CarKeyLink
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlePusherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = CarKeyLink(app)
    private val states = mutableListOf<String>()
    /**
     * Each state BlePusher reports is kept in order, and scans() counts the ones that begin with
     * the scan text.
     */
    private val ble = BlePusher(app) { states += it }

    /**
     * idleFor runs the queued main-looper tasks and moves the looper clock by ms, so a reconnect
     * delay passes without real waiting.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun scans() = states.count { it.startsWith("扫描") }

    @Test
    fun scansByNameAndWritesQueuedLines() {
        ble.start(null)
        idle()
        assertEquals(1, scans())
        assertTrue(ble.isReady())

        ble.send("D:speed=1")
        ble.send("")
        ble.send("车".repeat(100))
        ble.send("D:speed=2")
        ble.send("D:speed=3")
        // Going by the expected list, the empty line is never written, the 100-character line
        // arrives as its first 90 characters, and D:speed=2, queued behind that write, is replaced
        // by D:speed=3.
        idle()
        // One write is in flight at a time; the waiting D: line gives way to the newest one.
        assertEquals(listOf("D:speed=1", "车".repeat(90), "D:speed=3"), link.received)
    }

    @Test
    fun reconnectsAfterDropsThenScansAgainAndStopsForGood() {
        // A lowercase MAC still reaches CarKeyLink's device, and connecting by MAC reports no
        // scan.
        ble.start(link.mac.lowercase())
        idle()
        assertTrue(ble.isReady())
        assertEquals(0, scans())

        link.drop()
        // After a drop the pusher is still not ready at 2999 ms and is ready again at 3000 ms,
        // after the second connect attempt.
        idle(2_999)
        assertFalse(ble.isReady())
        idle(1)
        assertTrue(ble.isReady())
        assertEquals(2, link.attempts)

        link.reachable = false
        link.drop()
        // While CarKeyLink is unreachable, 6000 ms bring two failed attempts, one per 3000 ms, so
        // attempts goes from 2 to 4.
        idle(6_000)
        assertEquals(4, link.attempts)
        link.reachable = true
        idle(3_000)
        // Once reachable again, the next try is a scan by name (scans goes from 0 to 1) and it
        // ends ready, as the fifth attempt.
        assertEquals(1, scans())
        assertTrue(ble.isReady())

        ble.stop()
        link.drop()
        idle(30_000)
        assertFalse(ble.isReady())
        // After stop a drop starts no retry: 30 s later attempts is still 5.
        assertEquals(5, link.attempts)
    }
}
