/*
 * Listener for the prepare, transit and finish stages of a data transfer.
 */
package com.pritarel.ptlib.impl;

/**
 * 数据传输回调
 */
public interface PtDataTransitCallBack {
    void onPrepare();

    void onTransiting();

    void onFinish();
}
