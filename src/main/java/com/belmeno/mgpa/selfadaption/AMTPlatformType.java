/*
 * Lists the platforms the manager can select, each carrying a fixed integer, from 0 for NONE to 6
 * for ADPF, that getPlatType returns.
 */
package com.belmeno.mgpa.selfadaption;

// 可用的平台（芯片、云控）
public enum AMTPlatformType {
    NONE(0),            // 不支持
    MAGT(1),            // 芯片厂商平台，需直接使用 native 接口
    QEGA(2),            // 芯片厂商平台，需直接使用 native 接口

    AMT_STANDARD(3),
    VAPT(4),
    AMT_OPPO(5),
    ADPF(6);

    private final int serviceType;

    AMTPlatformType(int type) {
        this.serviceType = type;
    }

    public int getPlatType() {
        return serviceType;
    }
}
