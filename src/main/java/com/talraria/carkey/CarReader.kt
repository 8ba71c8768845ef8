/*
 * Pulls vehicle state by running `service call autoservice` shell commands over one adb connection
 * and parsing the first data word from each reply. word() sends the command, matches the reply
 * against PARCEL and turns its 8 hex digits into a signed Int. intWord and floatWord wrap it for
 * the two transaction codes, and floatWord rebuilds the float from the raw bits. sample() reads
 * the fast-changing values fresh on every call but only one of the eleven cached slow values. Each
 * slow field is therefore refreshed once every eleven samples and stays null until its first read.
 */
package com.talraria.carkey

import android.content.Context
import com.talraria.carkey.adb.AdbKeyStore
import com.talraria.carkey.adb.AdbProtocolClient

/**
 * Reads vehicle properties through the local adb link.
 *
 * command: service call autoservice <txcode> i32 <dev> i32 <fid>
 * returns: Result: Parcel(00000000 <hex> ...)
 * txcode: 5=int32 7=float
 */
class CarReader(context: Context) {

    /**
     * The key pair comes from AdbKeyStore, loaded or created once when the reader is built.
     */
    private val adb = AdbProtocolClient(AdbKeyStore(context).loadOrGenerate())

    /** Exposes the same adb connection within the module. */
    internal fun client(): AdbProtocolClient = adb

    fun connect(): Boolean = adb.connect()
    /** Runs a shell command over the same adb connection. */
    fun exec(cmd: String): String? = adb.exec(cmd)
    fun isConnected() = adb.isConnected
    fun disconnect() = adb.disconnect()

    // Cached slow-changing values, read in rotation.
    private var dFl: Int? = null; private var dFr: Int? = null
    private var dRl: Int? = null; private var dRr: Int? = null
    private var dTrunk: Int? = null; private var dFrunk: Int? = null
    private var dLightLow: Int? = null; private var dDrl: Int? = null
    private var dLightHigh: Int? = null    // high beam
    private var dTurn: Int? = null         // turn signal
    private var dLock: Int? = null
    private var dSoc: Float? = null
    private var dV12: Float? = null  // 12V battery voltage
    /**
     * Index of the next slow value to read, cycling through 0..10.
     */
    private var slowIdx = 0

    /**
     * Returns null when exec gives no output or the reply has no matching word. Example: "Result:
     * Parcel(00000000 ffffffff ...)" parses to 0xffffffff as a Long, which toInt() turns into -1.
     */
    private fun word(tx: Int, dev: Int, fid: Int): Int? {
        val out = adb.exec("service call autoservice $tx i32 $dev i32 $fid") ?: return null
        // Raw replies are logged only while debugLeft is positive, with newlines flattened and the
        // text cut to 180 characters.
        if (debugLeft > 0) Logs.w("adb", "tx=$tx dev=$dev fid=$fid raw=${out.replace('\n', ' ').take(180)}")
        val m = PARCEL.find(out) ?: return null
        return m.groupValues[1].toLong(16).toInt()   // hex unsigned 32-bit -> signed int
    }
    private fun intWord(dev: Int, fid: Int): Int? = word(5, dev, fid)
    private fun floatWord(dev: Int, fid: Int): Float? =
        word(7, dev, fid)?.let { java.lang.Float.intBitsToFloat(it) }

    /**
     * Counted down by debugTick(). Once it reaches zero, word() stops logging raw replies.
     */
    private var debugLeft = 1 // the first read still logs the raw reply
    fun debugTick() { if (debugLeft > 0) debugLeft-- }

    /** Reads the next one of the 11 slow-changing values. */
    private fun readOneSlow() {
        when (slowIdx) {
            0 -> dFl = intWord(1001, 692060168)
            1 -> dFr = intWord(1001, 692060170)
            2 -> dRl = intWord(1001, 692060172)
            3 -> dRr = intWord(1001, 692060174)
            4 -> dTrunk = intWord(1001, 1074790416)
            5 -> dFrunk = intWord(1001, 1156579344)
            6 -> dLightLow = intWord(1004, 950009866)
            7 -> dDrl = intWord(1004, 1231040528)
            8 -> dV12 = floatWord(1001, 1128267816)
            9 -> dLock = intWord(1032, 1081081864)
            10 -> dSoc = floatWord(1005, 882901008)
        }
        // Wraps after index 10, so eleven calls refresh every cached value once. A failed read
        // overwrites its cache entry with null.
        slowIdx = (slowIdx + 1) % 11
    }

    /** Read one sample. Fast-changing values + one slow-changing value. */
    fun sample(): CarSample {
        // The slow rotation advances first, so even the first sample carries one slow value.
        readOneSlow()
        // Turn and high beam are read on every sample rather than from the slow cache, unlike low
        // beam and DRL.
        val turn = intWord(1004, 950009900)
        val high = intWord(1004, 950009868)
        return CarSample(
            speedKmh = floatWord(1013, -1807745016),
            powerKw = intWord(1012, 339738656)?.toFloat(),
            // 1011 = driving gear
            gear = intWord(1011, 555745336),
            doorFl = dFl, doorFr = dFr, doorRl = dRl, doorRr = dRr,
            trunk = dTrunk, frunk = dFrunk,
            lightLow = dLightLow, drl = dDrl,
            lightHigh = high,
            turn = turn,
            lockFL = dLock,
            powerState = intWord(1023, 315621408),
            // toLine() still sends soc=- for this value.
            batteryKwh = dSoc,
            volt12 = dV12,
        )
    }

    private companion object {
        /**
         * Captures the second 32-bit hex word after a leading 00000000 word. A reply whose first
         * word is anything else does not match.
         */
        private val PARCEL = Regex("Parcel\\(\\s*00000000\\s+([0-9a-fA-F]{8})")
    }
}
