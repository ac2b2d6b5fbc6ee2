/*
 * Listener for the printer link: the connection and bonding steps, failure and loss of the link,
 * and printer state such as battery, charging, paper, temperature and low power.
 */
package com.pritarel.ptlib.impl;

/**
 * 连接及打印机状态回调
 */
public interface PtConnectCallBack {
    void onConnecting();

    void onStartBoundDevice();

    void onBoundStateChange(int boundState);

    void onBoundFail();

    void onConnectFail();

    void onDisconnected();

    void onPrintingStateCheckError(int result, int currentBattery);

    void onPtElectricityChange(boolean charging, int battery);

    void onPaperStateChange(boolean lackPaper);

    void onHighTempStateChange(boolean highTemp);

    void onLowPowerStateChange(boolean lowPower);

    void onConnectSuccess(String name);
}
