package com.tencent.tav.core;

/**
 * Stand-in for the TAV SDK's export session (vendor SDK, not served): what an export error hands
 * to the listener.
 */
public class AssetExportSession {
    /** The output file could not be written. */
    public static final int ERR_WRITE = -101;
    /** The composition has nothing to export. */
    public static final int ERR_EMPTY = -102;

    private final ExportErrorStatus exportErrorStatus;

    public AssetExportSession(ExportErrorStatus exportErrorStatus) {
        this.exportErrorStatus = exportErrorStatus;
    }

    public ExportErrorStatus getExportErrorStatus() {
        return exportErrorStatus;
    }

    public int getErrCode() {
        return exportErrorStatus.code;
    }
}
