package com.tencent.tav.core;

/**
 * Stand-in for the TAV SDK's export error (vendor SDK, not served).
 */
public class ExportErrorStatus {
    public final int code;
    public final Throwable throwable;
    public final String msg;

    public ExportErrorStatus(int code, Throwable throwable) {
        this.code = code;
        this.throwable = throwable;
        this.msg = throwable == null ? "" : String.valueOf(throwable.getMessage());
    }
}
