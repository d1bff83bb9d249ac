/*
 * Checks MapUtil.deepToMap, which flattens an object's instance fields into one ordered map in
 * which nested objects become dotted keys.
 */
package com.alletia.flutter_bugly.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class MapUtilTest {
    enum Kind { JAVA }

    static class Device { String model = "X1"; Integer cores = 8; }

    static class Crash {
        static String ignored = "static";
        String type = "npe";
        Kind kind = Kind.JAVA;
        Device device = new Device();
        String missing = null;
    }

    @Test
    public void nestedFieldsFlattenToDottedKeysInOrderWithoutStatics() {
        Map<String, Object> map = MapUtil.deepToMap(new Crash());
        // Comparing as a list checks key order too. Fields come in declaration order, statics are
        // left out and the null field still gets a key.
        assertEquals(List.of("type", "kind", "device.model", "device.cores", "missing"), List.copyOf(map.keySet()));
        assertEquals(Kind.JAVA, map.get("kind"));
        assertEquals(8, map.get("device.cores"));
        // A null object gives an empty map rather than failing.
        assertTrue(MapUtil.deepToMap(null).isEmpty());
    }

    static class Parent { String name = "p"; Child child = new Child(this); }

    static class Child { Parent parent; String name = "c"; Child(Parent parent) { this.parent = parent; } }

    @Test
    public void aChildHoldingItsParentFlattensWithoutTheWayBack() {
        Map<String, Object> map = MapUtil.deepToMap(new Parent());
        // Child.parent points back to the object being flattened, so it gets no key and the walk
        // cannot loop.
        assertEquals(List.of("name", "child.name"), List.copyOf(map.keySet()));
        assertEquals("c", map.get("child.name"));
    }
}
