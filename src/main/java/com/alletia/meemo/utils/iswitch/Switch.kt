/*
 * Contract for reading and flipping one switch chosen by a SwitchBit.
 */
package com.alletia.meemo.utils.iswitch

interface Switch {
    fun isOn(switchDef: SwitchBit): Boolean
    fun turnOn(switchDef: SwitchBit)
    fun turnOff(switchDef: SwitchBit)
}
