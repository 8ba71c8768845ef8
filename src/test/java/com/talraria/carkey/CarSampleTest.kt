/*
 * Pins CarSample.toLine: a fixed field order, - for missing values, one decimal for speed and
 * power, doors folded into one number, and codes out of range printed as if missing.
 */
package com.talraria.carkey

import org.junit.Assert.assertEquals
import org.junit.Test

class CarSampleTest {
    @Test
    fun toLineFollowsItsRules() {
        assertEquals(
            "D:speed=-,power=-,gear=-,doors=0,trunk=0,frunk=0,lights=0,turn=0,lock=-,pwr=-,soc=-,v12=-",
            CarSample().toLine()
        )
        // doors=9 is 1 + 8, from front-left and rear-right, while doorFr = 2 adds nothing; trunk =
        // 3 prints as 1, and 12.345 and -3.46 round to 12.3 and -3.5.
        assertEquals(
            "D:speed=12.3,power=-3.5,gear=2,doors=9,trunk=1,frunk=1,lights=7,turn=1,lock=2,pwr=0,soc=-,v12=12.6",
            CarSample(
                speedKmh = 12.345f, powerKw = -3.46f, gear = 2,
                doorFl = 1, doorFr = 2, doorRl = 0, doorRr = 1, trunk = 3, frunk = 1,
                lightLow = 1, lightHigh = 1, drl = 1, turn = 1, lockFL = 2, powerState = 0,
                batteryKwh = 55f, volt12 = 12.6f
            ).toLine()
        )
        // trunk 2, lockFL 3, powerState 3 and doorFl 2 all print exactly like the empty sample.
        assertEquals(
            "D:speed=-,power=-,gear=-,doors=0,trunk=0,frunk=0,lights=0,turn=0,lock=-,pwr=-,soc=-,v12=-",
            CarSample(trunk = 2, frunk = 0, lockFL = 3, powerState = 3, doorFl = 2).toLine()
        )
    }
}
