package com.tencent.tquic.impl;

/*
 * Stand-in for the TQUIC SDK's request statistics (vendor SDK, not served): times in ms since
 * the request started; mIsQUIC/mIs0rtt say how the request went.
 */
public class TnetStats {
    public boolean mIsQUIC;
    public boolean mIs0rtt;
    public long mConnectMillis;
    public long mTTfbMillis;
    public long mCompleteMillis;
}
