/*
 * Runs MMKVUtil's typed store through one round of writes, reads, removal, key listing and removal
 * by predicate. The store is the one that SocialEnv.Rule's app init set up. The first step clears
 * every key, so the listing later holds only what this test wrote.
 */
package com.alletia.meemo.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MMKVUtilTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    @Test
    fun valuesAreKeptRemovedAndListed() {
        MMKVUtil.removeKeyContains { true }
        MMKVUtil.encodeString("s", "v")
        MMKVUtil.encodeSet("set", setOf("a", "b"))
        MMKVUtil.encodeBool("b", true)
        MMKVUtil.encodeInt("i", 5)
        // 1 shl 40 is 1099511627776, beyond the Int range, so the read-back shows the full 64-bit
        // value was kept.
        MMKVUtil.encodeLong("l", 1L shl 40)
        assertEquals("v", MMKVUtil.decodeString("s"))
        assertEquals(setOf("a", "b"), MMKVUtil.decodeSet("set"))
        assertTrue(MMKVUtil.decodeBool("b"))
        assertEquals(5, MMKVUtil.decodeInt("i"))
        assertEquals(1L shl 40, MMKVUtil.decodeLong("l"))
        // a key of another type or a missing key gives the default
        assertEquals(9, MMKVUtil.decodeInt("s", 9))
        assertEquals("d", MMKVUtil.decodeString("none", "d"))
        // A missing set key gives an empty set, not null.
        assertEquals(emptySet<String>(), MMKVUtil.decodeSet("none"))

        MMKVUtil.remove("s")
        // Once removed, a string key reads back as the empty-string default.
        assertEquals("", MMKVUtil.decodeString("s"))
        // getAll lists key names in no fixed order, hence the sort before comparing. s is gone,
        // and only the four other keys written above remain.
        assertArrayEquals(arrayOf("b", "i", "l", "set"), MMKVUtil.getAll()!!.sortedArray())

        MMKVUtil.encodeString("key_rsp_1", "x")
        MMKVUtil.encodeString("key_rsp_2", "y")
        // removeKeyContains returns how many keys its predicate matched and removed. Here that is
        // only the two key_rsp_ entries.
        assertEquals(2, MMKVUtil.removeKeyContains { it.contains("key_rsp_") })
        assertFalse(MMKVUtil.getAll()!!.any { it.startsWith("key_rsp_") })
    }
}
