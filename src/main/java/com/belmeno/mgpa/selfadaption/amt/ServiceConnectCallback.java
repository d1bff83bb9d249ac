/*
 * Callback pair: one call delivers the connected service object, the other signals that the
 * connection attempt has ended.
 */
package com.belmeno.mgpa.selfadaption.amt;

import com.belmeno.mgpa.selfadaption.IAMTService;

public interface ServiceConnectCallback {
    /**
     * 连接成功
     * @param iamtService service对象
     */
    void onConnectSuccess(IAMTService iamtService);

    /**
     * 连接结束
     */
    void onConnectFinished();
}
