/*
 * Listener for the pass or fail outcome of a printer state check.
 */
package com.pritarel.ptlib.impl;

/**
 * 打印机状态检测回调
 */
public interface PtStateCheckCallBack {
    void onStateOk();

    void onStateNg();
}
