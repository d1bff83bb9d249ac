/*
 * Holds the app's feature switches in a single enum instance as a BitSet, where bit i belongs to
 * the SwitchBit with ordinal i. Construction seeds the bits from each SwitchBit's built-in status.
 * update then replaces the whole set by reading a decimal string as a big integer, and turnOn and
 * turnOff flip single bits. getFinalConfSwitch packs the bits back into an Int, and the
 * companion's main walks through these steps as a test.
 */
package com.alletia.meemo.utils.iswitch

import android.util.Log

import java.math.BigInteger
import java.util.BitSet

enum class BitSetSwitch : Switch {
    UniversalBitSwitch;
    /**
     * Indexed by SwitchBit ordinal; update swaps in a new BitSet instead of editing this one.
     */
    private var switches = BitSet()

    //开关二进制bit 表示，用于调试 Debug
    private var bitString = "0"

    //上次更新最新配置
    private var lastUpdateSwitchFlags: String = ""

    /**
     * Runs once, when UniversalBitSwitch is created, so the enum defaults stay in force until the
     * first successful update.
     */
    init {
        //先读取本地配置作为兜底配置
        for (bit in SwitchBit.values()) {
            if (bit.status) {
                switches.set(bit.ordinal, true)
            }
        }
        println("local switches: ${switches}")
    }

    override fun isOn(switchBit: SwitchBit): Boolean {
        return switches[switchBit.ordinal]
    }

    override fun turnOn(switchDef: SwitchBit) {
        switches[switchDef.ordinal] = true
    }

    override fun turnOff(switchDef: SwitchBit) {
        switches[switchDef.ordinal] = false
    }

    fun reset() {
        // Clears every bit, including the defaults seeded at init; a later update must send a
        // different string to take effect.
        lastUpdateSwitchFlags = "0"
        switches.clear()
    }

    fun update(configs: String) {
        // An empty or unchanged string leaves the current bits untouched.
        if (configs.isEmpty() || configs == lastUpdateSwitchFlags) {
            Log.d(
                "BitSetSwitch",
                "empty config, skip, configs:$configs lastUpdateSwitchFlags:$lastUpdateSwitchFlags"
            )
            return
        }
        // BigInteger throws on a non-decimal string before either field is assigned, so a bad
        // config leaves the old flags and bits in place. "7" sets bits 0 to 2, which turns on the
        // first three SwitchBit entries.
        runCatching {
            val bigInt = BigInteger(configs, 10)
            lastUpdateSwitchFlags = configs
            switches = bigIntegerToBitSet(bigInt)
        }.getOrElse {
            it.printStackTrace()
        }
    }

    private fun bigIntegerToBitSet(bigInteger: BigInteger): BitSet {
        // toByteArray is big-endian two's complement, so bits 0 to 7 live in the last byte. Index
        // size - i/8 - 1 picks the byte and 1 shl (i % 8) the bit. For 64 the array is [0x40], and
        // at i = 6 the mask gives 64 > 0, so bit 6 is set.
        val byteArray = bigInteger.toByteArray()
        val bitSet = BitSet()
        for (i in 0 until byteArray.size * 8) {
            val v = (byteArray[byteArray.size - i / 8 - 1].toInt() and (1 shl i % 8))
            if (v > 0) {
                bitSet.set(i)
            }
        }
        // Binary text of the config, kept for debugging.
        bitString = bigInteger.toString(2)
        return bitSet
    }


    /**
     * Walks the switches from last ordinal to first, shifting left each time, so ordinal i ends up
     * as bit i of the Int. With only ordinals 0 and 2 on, the result is 5.
     */
    fun getFinalConfSwitch(): Int {
        var curCnf = 0
        val values = SwitchBit.values().reversed()
        for (v in values) {
            curCnf = curCnf shl 1
            curCnf = curCnf or if (UniversalBitSwitch.isOn(v)) 1 else 0
        }
        return curCnf
    }

    override fun toString(): String {
        val sb = StringBuilder()
        val switchDefs = SwitchBit.values()
        for (i in switchDefs.indices) {
            sb.append("\t${switchDefs[i]},\n")
        }
        val curCnf = getFinalConfSwitch()
        // Goes through the decimal string only to print curCnf in binary.
        val bitStr = BigInteger(curCnf.toString()).toString(2)
        return "switches=$switches curCnf='$curCnf', bitString: $bitStr\n" +
                "BitSetSwitch(\t\n $sb)"
    }

    companion object {
        private fun outputFinalConfSwitch() {
            println("final switch bit:${UniversalBitSwitch.getFinalConfSwitch()} \n${getModifySwitch()}")
        }

        /**
         * Copies each current bit into the enum's mutable status, so this changes SwitchBit state
         * for every reader, not just the printout.
         */
        private fun getModifySwitch() = UniversalBitSwitch.run {
            val sb = StringBuilder()
            SwitchBit.values().onEach {
                it.status = isOn(it)
                sb.append("\t${it},\n")
            }
            "BitSetSwitch(\t\n $sb)"
        }

        //test
        @JvmStatic
        fun main(args: Array<String>) {
            // Kotlin's assert only checks when JVM assertions are enabled. "1" turns on ordinal 0
            // only, "7" turns on ordinals 0 to 2, and "64" turns on ordinal 6 only, so the first
            // three then read off.
            UniversalBitSwitch.update("1")
            println("xxxxx ${0.013}")
            with(UniversalBitSwitch) {
                var assertBool = isOn(SwitchBit.PREHANDLE_FLUTTER_DESTROTY)
                assert(assertBool)
                assertBool = !isOn(SwitchBit.INSTALLED_WIDGET)
                assert(assertBool)
                assertBool = !isOn(SwitchBit.GET_ASSETS_INFO)
                assert(assertBool)
                assertBool = !isOn(SwitchBit.GET_ASSETS_INFO)
                assert(assertBool)

                update("7")
                assertBool = isOn(SwitchBit.PREHANDLE_FLUTTER_DESTROTY)
                assert(assertBool)
                assertBool = isOn(SwitchBit.INSTALLED_WIDGET)
                assert(assertBool)
                assertBool = isOn(SwitchBit.GET_ASSETS_INFO)
                assert(assertBool)

                update("64")
                assertBool = !isOn(SwitchBit.PREHANDLE_FLUTTER_DESTROTY)
                assert(assertBool)
                assertBool = !isOn(SwitchBit.INSTALLED_WIDGET)
                assert(assertBool)
                assertBool = !isOn(SwitchBit.GET_ASSETS_INFO)
                assert(assertBool)

                reset()
                turnOn(SwitchBit.PREHANDLE_FLUTTER_DESTROTY)
                turnOn(SwitchBit.INSTALLED_WIDGET)
                turnOn(SwitchBit.GET_ASSETS_INFO)
                turnOn(SwitchBit.ENABLE_NATIVE_QAPM)
                outputFinalConfSwitch()
                println(toString())
            }
        }
    }
}
