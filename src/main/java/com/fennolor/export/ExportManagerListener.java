/*
 * Callback contract for reporting export start, progress, completion with file size, error code
 * and cancellation.
 */
package com.fennolor.export;

/**
 * <导出监听器>
 */
public interface ExportManagerListener {
    void onExportStart();

    void onExporting(float progress);

    void onExportCompleted(String path, long fileSize);

    void onExportError(int errorCode);

    void onExportCancel();
}
