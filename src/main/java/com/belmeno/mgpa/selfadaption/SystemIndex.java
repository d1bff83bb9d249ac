/*
 * Holder filled by a system index query; each field starts at -1, so -1 marks a value not written.
 */
package com.belmeno.mgpa.selfadaption;

public class SystemIndex {
    public int indexId = -1;
    public int value0 = -1;
    public int value1 = -1;

    @Override
    public String toString() {
        return "SystemIndex{" +
                "indexId=" + indexId +
                ", value0=" + value0 +
                ", value1=" + value1 +
                '}';
    }
}
