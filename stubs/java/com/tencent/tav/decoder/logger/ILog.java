package com.tencent.tav.decoder.logger;

/**
 * Stand-in for the TAV SDK's log sink (vendor SDK, not served).
 */
public interface ILog {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable throwable);
}
