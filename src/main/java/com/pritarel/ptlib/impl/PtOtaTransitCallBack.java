/*
 * Listener for a firmware update: whether the order was accepted, and success.
 */
package com.pritarel.ptlib.impl;

/**
 * 固件升级回调
 */
public interface PtOtaTransitCallBack {
    void onPtOtaOrderReceived(boolean ok);

    void onPtOtaSuccess();
}
