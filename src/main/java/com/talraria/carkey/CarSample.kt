/*
 * Holds one snapshot of vehicle values, each null when unread, and renders it as a single
 * comma-separated key=value line starting with D:. Nullable numbers print as "-", doors and lights
 * are packed into bit masks, and trunk and frunk collapse to 0 or 1.
 */
package com.talraria.carkey

import java.util.Locale

/** A car status snapshot, aligned with the D: fields. Missing values are null. */
data class CarSample(
    val speedKmh: Float? = null,
    val powerKw: Float? = null,
    val gear: Int? = null,
    val doorFl: Int? = null, val doorFr: Int? = null, val doorRl: Int? = null, val doorRr: Int? = null,
    val trunk: Int? = null, val frunk: Int? = null,
    val lightLow: Int? = null, val drl: Int? = null, val lightHigh: Int? = null,
    val turn: Int? = null,          // Turn signal
    val lockFL: Int? = null,
    val powerState: Int? = null,
    val batteryKwh: Float? = null,
    val volt12: Float? = null,        // 12V battery voltage
) {
    /** Format as a D: line sent to the ESP32. */
    fun toLine(): String {
        // Prints one decimal place, and Locale.US keeps the separator a dot; for example, 12.345f
        // gives 12.3.
        fun f(v: Float?) = v?.let { String.format(Locale.US, "%.1f", it) } ?: "-"
        fun i(v: Int?) = v?.toString() ?: "-"
        // Only 1 and 2 are passed through; any other lock value, including null, prints "-".
        fun lock(v: Int?) = if (v == 1 || v == 2) v.toString() else "-"
        fun pwr(v: Int?) = if (v != null && v in 0..2) v.toString() else "-"
        // Only a value of exactly 1 sets a bit, and null counts as closed. Example: front-left and
        // rear-right open give 0x01 or 0x08 = 9.
        var doors = 0
        if (doorFl == 1) doors = doors or 0x01
        if (doorFr == 1) doors = doors or 0x02
        if (doorRl == 1) doors = doors or 0x04
        if (doorRr == 1) doors = doors or 0x08
        // Join the lights into one 3-bit field: low beam(0x01)+high beam(0x02)+DRL(0x04)
        var lights = 0
        if (lightLow == 1) lights = lights or 0x01
        if (lightHigh == 1) lights = lights or 0x02
        if (drl == 1) lights = lights or 0x04
        // Raw values 1 and 3 count as open; anything else, including null, gives 0.
        val trunkOpen = if (trunk == 1 || trunk == 3) 1 else 0
        val frunkOpen = if (frunk == 1 || frunk == 3) 1 else 0
        return "D:speed=${f(speedKmh)},power=${f(powerKw)},gear=${i(gear)}," +
                "doors=$doors,trunk=$trunkOpen,frunk=$frunkOpen,lights=$lights," +
                "turn=${turn ?: 0}," +
                "lock=${lock(lockFL)},pwr=${pwr(powerState)},soc=-,v12=${f(volt12)}"
    }
}
