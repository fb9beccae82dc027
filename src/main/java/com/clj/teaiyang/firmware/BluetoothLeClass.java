/*
 * Lazily created singleton GATT client. connect opens a direct connection to an address, and the
 * single internal callback relays each GATT event to one listener per kind. On connection it
 * starts service discovery itself, so the service listener follows the connect listener; callers
 * then use the passthrough methods to enable notifications and write characteristics. requestMtu
 * and onMtuChanged share mtuChange and mtuSize: the flag turns false when a request goes out and
 * true once an answer or refusal is known, so a caller can wait on it before sizing writes by
 * mtuSize. initialize must succeed before connect.
 */
package com.clj.teaiyang.firmware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.clj.teaiyang.App;

import java.util.List;

/**
 * 固件升级用的 GATT 客户端，把连接、服务发现、收发数据和 MTU 的结果交给监听者
 */
public class BluetoothLeClass {
    private static final String TAG = BluetoothLeClass.class.getSimpleName();
    private static BluetoothLeClass instance;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Volatile because the GATT callback writes it while another thread may be polling it.
     */
    public volatile boolean mtuChange = false;
    /**
     * Starts at 23, the default ATT MTU, and changes only when a requested MTU is granted.
     */
    public volatile int mtuSize = 23;

    /**
     * Each slot holds one listener; its setter replaces the previous one, and an empty slot means
     * that event is ignored.
     */
    private OnConnectingListener mOnConnectingListener;
    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnRecvDataListerner mOnRecvDataListener;
    private OnWriteDataListener mOnWriteDataListener;

    public interface OnConnectingListener {
        void onConnecting(BluetoothGatt gatt);
    }

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnRecvDataListerner {
        void OnCharacteristicRecv(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface OnWriteDataListener {
        void OnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    public static synchronized BluetoothLeClass getInstance() {
        if (instance == null) {
            instance = new BluetoothLeClass();
        }
        return instance;
    }

    public void setOnConnectingListener(OnConnectingListener l) {
        mOnConnectingListener = l;
    }

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnRecvDataListener(OnRecvDataListerner l) {
        mOnRecvDataListener = l;
    }

    public void setOnWriteDataListener(OnWriteDataListener l) {
        mOnWriteDataListener = l;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states such as connecting are ignored. A disconnect is only reported; nothing
            // here closes the handle.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mOnConnectListener != null) mOnConnectListener.onConnect(gatt);
                Log.d(TAG, "Connected, discovering services");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mOnDisconnectListener != null) mOnDisconnectListener.onDisconnect(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery calls no listener, so a caller waiting for services hears nothing
            // on failure.
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mOnRecvDataListener != null) mOnRecvDataListener.OnCharacteristicRecv(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnWriteDataListener != null) mOnWriteDataListener.OnCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, "onMtuChanged mtu=" + mtu + " status=" + status);
            // On a failed change mtuSize keeps its old value, but mtuChange is still set so that a
            // waiting caller goes on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuSize = mtu;
            }
            mtuChange = true;
        }
    };

    public boolean initialize() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * 连接指定地址的设备，之前的连接先关闭
     */
    public boolean connect(String address) {
        // Returns false without touching the current connection when initialize has not run or
        // found no adapter, or when no address is given.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Any earlier GATT is closed first so that only one connection is held, and mtuChange
        // starts false for the new link.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(App.getContext(), false, mGattCallback);
        // The connecting listener gets the new handle even when connectGatt returned null.
        if (mOnConnectingListener != null) mOnConnectingListener.onConnecting(mBluetoothGatt);
        return mBluetoothGatt != null;
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mtuChange = false;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when there is no connection; the list only has entries
        // once discovery has completed.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return mBluetoothGatt != null && mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return mBluetoothGatt != null && mBluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean requestMtu(int mtu) {
        mtuChange = false;
        // Example: requestMtu(247) sends the request and returns true; when onMtuChanged then
        // reports 247 with success, mtuSize becomes 247 and mtuChange becomes true.
        if (mBluetoothGatt != null && mBluetoothGatt.requestMtu(mtu)) {
            return true;
        }
        // 请求没有发出，不会有回调，按当前 mtuSize 继续
        mtuChange = true;
        return false;
    }
}
