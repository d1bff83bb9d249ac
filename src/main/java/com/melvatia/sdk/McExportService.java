/*
 * ExportService backed by McJniWrapper. prepareExport reads the export address from NetworkInfo2,
 * stores it and passes the converted IP and port to native code. getExportDelay queries native
 * code with a rising counter.
 */
package com.melvatia.sdk;

import com.tencent.mna.base.jni.McJniWrapper;

public class McExportService implements ExportService {
    private String exportIp = "0.0.0.0";
    private int exportPort = 0;
    private int delayCounter = 0;
    @Override
    public int getExportDelay(int exportType) {
        // Pre-increment: the first call passes 1, the next 2, and so on.
        return McJniWrapper.getV6ExportDelay(exportType, ++delayCounter, 500);
    }

    @Override
    public String getExportIp() {
        return exportIp;
    }

    @Override
    public int prepareExport() {
        exportIp = NetworkInfo2.getExportIp();
        exportPort = NetworkInfo2.getExportPort();
        return McJniWrapper.prepareExport(IpConverter.convertIp(exportIp), exportPort, true);
    }
}
