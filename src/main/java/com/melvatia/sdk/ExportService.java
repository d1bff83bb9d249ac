/*
 * Declares export preparation, the export address and a per-type export delay.
 */
package com.melvatia.sdk;

public interface ExportService {
    int prepareExport();

    String getExportIp();

    int getExportDelay(int exportType);
}
