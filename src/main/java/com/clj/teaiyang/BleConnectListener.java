/*
 * Callbacks that BluetoothManager forwards from each BLE connection attempt: start, failure,
 * success with the device, and disconnection with the GATT status.
 */
package com.clj.teaiyang;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * 蓝牙连接状态监听
 */
public interface BleConnectListener {
    void onStartConnect();

    void connectFail(BleDevice bleDevice, BleException exception);

    void onConnectSuccess(BleDevice currentDevice);

    void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status);
}
