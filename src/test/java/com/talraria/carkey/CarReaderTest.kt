/*
 * Runs CarReader over adb against HeadUnit, which keeps the keys it allowed and a value for each
 * property pair. The tests cover a key approved once and then let in by signature, sampling int
 * and float values with slow values read in turn, and failing cleanly when nothing listens. Each
 * HeadUnit is closed after its test.
 */
package com.talraria.carkey

import com.talraria.carkey.stubs.HeadUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val headUnit = HeadUnit()

    @After
    fun closeHeadUnit() = headUnit.close()

    @Test
    fun keyIsApprovedOnceThenSignaturesLetTheSameKeyIn() {
        val first = CarReader(app)
        assertTrue(first.connect())
        assertEquals(1, headUnit.allowed.size)
        // A second reader in the same app gets in without a new approval: allowed stays at one
        // key.
        assertTrue(CarReader(app).connect())
        assertEquals(1, headUnit.allowed.size)
        // The first reader's link still runs a shell command after the second reader has
        // connected.
        assertEquals("hello\n", first.exec("echo hello"))
    }

    @Test
    fun sampleParsesIntsFloatsAndRotatesSlowValues() {
        headUnit.props[1011 to 555745336] = 4              // gear
        headUnit.props[1012 to 339738656] = -1             // power, sent as ffffffff
        headUnit.props[1013 to -1807745016] = 42.25f       // speed (tx 7)
        headUnit.props[1001 to 692060168] = 1              // front-left door, slow slot 0
        headUnit.props[1001 to 1128267816] = 12.6f         // 12 V, slow slot 8
        val reader = CarReader(app)
        assertTrue(reader.connect())
        val first = reader.sample()
        assertEquals(4, first.gear)
        assertEquals(-1f, first.powerKw)
        assertEquals(42.25f, first.speedKmh)
        assertEquals(1, first.doorFl)
        // The 12 V value is set but still null on the first sample: its slow slot 8 is not read
        // then, while slot 0's door is.
        assertNull(first.volt12)
        // Unknown property: the daemon's first word is not zero.
        assertNull(first.turn)
        // A value that is not filled prints as - in the line.
        assertTrue(first.toLine().contains("pwr=-,"))
        val eleventh = (2..11).map { reader.sample() }.last()
        assertEquals(12.6f, eleventh.volt12)
        // By the eleventh sample slot 8 has been read, and the door value from the first sample is
        // still there.
        assertEquals(1, eleventh.doorFl)
    }

    @Test
    fun connectFailsWhenNothingListens() {
        headUnit.close()
        val reader = CarReader(app)
        assertFalse(reader.connect())
        assertFalse(reader.isConnected())
        // With no link, exec returns null instead of throwing.
        assertNull(reader.exec("echo hello"))
    }
}
