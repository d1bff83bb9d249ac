/*
 * Tests UniversalBitSwitch, a shared object whose flags come from a decimal number. update
 * replaces all flags with that number's bits, turnOn sets one more, reset clears them all, and
 * getFinalConfSwitch returns the flags as a number again.
 */
package com.alletia.meemo.utils.iswitch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitSetSwitchTest {
    @Test
    fun updateSetsTheBitsOfTheDecimalNumber() {
        val s = BitSetSwitch.UniversalBitSwitch
        // the first config received turns every flag off, the ones on by default too
        assertTrue(s.isOn(SwitchBit.PREHANDLE_FLUTTER_DESTROTY))
        s.update("0")
        assertEquals(0, s.getFinalConfSwitch())
        // 64 is 2 to the 6th, a single bit, so after this update SNS_ON_CREATE is on and the
        // number reads back as exactly 64.
        s.update("64")
        assertTrue(s.isOn(SwitchBit.SNS_ON_CREATE))
        assertFalse(s.isOn(SwitchBit.PREHANDLE_FLUTTER_DESTROTY))
        assertEquals(64, s.getFinalConfSwitch())
        // turnOn adds its bit to the current flags: 64 + 256 = 320.
        s.turnOn(SwitchBit.ENABLE_NATIVE_QAPM)
        assertEquals(64 + 256, s.getFinalConfSwitch())
        // a number that doesn't parse leaves the switches as they were
        s.update("x1")
        assertTrue(s.isOn(SwitchBit.SNS_ON_CREATE))
        s.reset()
        // reset clears the bit set by turnOn as well as those from update.
        assertEquals(0, s.getFinalConfSwitch())
    }
}
