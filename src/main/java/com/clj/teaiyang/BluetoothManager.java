/*
 * Lazily created singleton that starts BLE connections through FastBle's BleManager and passes
 * every connection event to each registered BleConnectListener. Listeners are added once each and
 * kept until removed. Each connectDevice call attaches a fresh GATT callback. Every event loops
 * over a copy of the list, so a listener may add or remove listeners while it is being notified.
 */
package com.clj.teaiyang;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过 BleManager 连接设备，并把连接状态转给所有监听者
 */
public class BluetoothManager {
    private static BluetoothManager manager;
    private final List<BleConnectListener> listeners = new ArrayList<>();

    /**
     * Synchronized so that two threads asking at once cannot each create an instance.
     */
    public static synchronized BluetoothManager getManager() {
        if (manager == null) {
            manager = new BluetoothManager();
        }
        return manager;
    }

    public void setConnectListener(BleConnectListener listener) {
        // Duplicate registrations are ignored, so a listener set repeatedly is still called once
        // per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeConnectListener(BleConnectListener listener) {
        listeners.remove(listener);
    }

    public void connectDevice(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                for (BleConnectListener listener : new ArrayList<>(listeners)) {
                    listener.onStartConnect();
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                for (BleConnectListener listener : new ArrayList<>(listeners)) {
                    listener.connectFail(bleDevice, exception);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Only the device reaches listeners; the GATT handle and status from the library
                // are dropped here.
                for (BleConnectListener listener : new ArrayList<>(listeners)) {
                    listener.onConnectSuccess(bleDevice);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                for (BleConnectListener listener : new ArrayList<>(listeners)) {
                    listener.onDisConnected(isActiveDisConnected, device, gatt, status);
                }
            }
        });
    }
}
