/*
 * Listener for a Bluetooth LE printer scan: a name filter, progress, each new device, the final
 * list and cancellation.
 */
package com.pritarel.ptlib.impl;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 扫描回调
 */
public interface PtBleScanCallBack {
    boolean isTargetBtPt(String name);

    void onLeScanning();

    void onScanFinish(List<String> deviceList);

    void onFindNewDevice(BluetoothDevice device);

    void onScanCancel();
}
