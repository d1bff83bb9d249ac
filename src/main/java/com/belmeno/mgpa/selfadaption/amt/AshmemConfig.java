/*
 * Plain holder for one shared-memory index entry parsed from the service's JSON description: where
 * the value sits (start, length), its type name and its bounds.
 */
package com.belmeno.mgpa.selfadaption.amt;

/**
 * 共享内存配置
 */
public final class AshmemConfig {
    /**
     * 配置KEY
     */
    public int key;
    /**
     * key的名称
     */
    public String name;
    /**
     * 起始位置
     */
    public int start;
    /**
     * 长度
     */
    public int length;
    /**
     * 数据类型
     */
    public String type;
    /**
     * 最大值
     */
    public int maximum;
    /**
     * 最小值
     */
    public int minimum;

    /**
     * Name and type are printed in quotes, so a null field shows as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return
                "(key=" + key +
                        ", name='" + name + '\'' +
                        ", start=" + start +
                        ", length=" + length +
                        ", type='" + type + '\'' +
                        ", maximum=" + maximum +
                        ", minimum=" + minimum +
                        ')';
    }
}
