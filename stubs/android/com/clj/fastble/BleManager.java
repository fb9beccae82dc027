/*
 * Stand-in for FastBle's BleManager (com.clj.fastble), which no registry serves: scan, connect,
 * notify and disconnect over android.bluetooth, every callback handed on on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private Handler mainHandler;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private final Map<String, Connection> connections = new HashMap<>();

    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** A failed connect is tried again count times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /**
     * The timeout is ignored here; in FastBle it bounds how long read, write and notify operations
     * wait for an answer.
     */
    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private void log(String msg) {
        if (log) {
            Log.d(TAG, msg);
        }
    }

    public synchronized void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        bleScanCallback = callback;
        scanResults = new ArrayList<>();
        scanner = adapter.getBluetoothLeScanner();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                post(() -> onFound(this, result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onScanResult(0, result);
                }
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
        mainHandler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
    }

    private synchronized void onFound(ScanCallback from, ScanResult result) {
        if (from != scanCallback) {
            return;
        }
        BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi());
        if (!matchesRule(bleDevice, result)) {
            return;
        }
        bleScanCallback.onLeScan(bleDevice);
        for (BleDevice known : scanResults) {
            if (known.getKey().equals(bleDevice.getKey())) {
                return;
            }
        }
        log("found " + bleDevice.getName() + " " + bleDevice.getMac());
        scanResults.add(bleDevice);
        bleScanCallback.onScanning(bleDevice);
    }

    private boolean matchesRule(BleDevice bleDevice, ScanResult result) {
        String mac = scanRuleConfig.getDeviceMac();
        if (mac != null && !mac.equalsIgnoreCase(bleDevice.getMac())) {
            return false;
        }
        String[] names = scanRuleConfig.getDeviceNames();
        if (names != null && names.length > 0) {
            String name = bleDevice.getName();
            boolean found = false;
            for (String n : names) {
                found |= name != null && (scanRuleConfig.isFuzzy() ? name.contains(n) : name.equals(n));
            }
            if (!found) {
                return false;
            }
        }
        UUID[] uuids = scanRuleConfig.getServiceUuids();
        if (uuids != null && uuids.length > 0) {
            List<ParcelUuid> offered = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();
            if (offered == null) {
                return false;
            }
            for (UUID uuid : uuids) {
                if (!offered.contains(new ParcelUuid(uuid))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stops a running scan; its callback gets onScanFinished with the devices found. */
    public synchronized void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        mainHandler.removeCallbacks(scanTimeout);
        scanner.stopScan(scanCallback);
        scanCallback = null;
        BleScanCallback callback = bleScanCallback;
        List<BleDevice> results = scanResults;
        post(() -> callback.onScanFinished(results));
    }

    /** A new GATT client for the device; once it is connected it replaces the device's earlier one. */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        return new Connection(bleDevice, callback).open();
    }

    private Connection connected(BleDevice bleDevice) {
        if (bleDevice == null) {
            return null;
        }
        synchronized (connections) {
            Connection connection = connections.get(bleDevice.getKey());
            return connection != null && connection.connected ? connection : null;
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connected(bleDevice) != null;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connected(bleDevice);
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        Connection connection = connected(bleDevice);
        return connection == null ? new ArrayList<>() : connection.gatt.getServices();
    }

    /** Subscribes to a characteristic; each of its notifications reaches callback. */
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            post(() -> callback.onNotifyFailure(new BleException(101, "this characteristic not support notify!")));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
        // Success is posted as soon as the descriptor write is issued, whereas FastBle reports it
        // only once the descriptor write completes.
        post(callback::onNotifySuccess);
    }

    /** One device's GATT connection and the callbacks it hands on. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Runnable timeout = () -> fail("连接超时");
        BluetoothGatt gatt;
        volatile boolean connected;
        boolean activeDisconnect;
        boolean dropped;
        int retries;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGatt open() {
            mainHandler.postDelayed(timeout, connectOverTime);
            gatt = device.getDevice().connectGatt(context, scanRuleConfig.isAutoConnect(), this);
            return gatt;
        }

        /** Ends this connection without telling anyone: a newer one for the device replaces it. */
        void drop() {
            dropped = true;
            connected = false;
            gatt.close();
        }

        void fail(String why) {
            mainHandler.removeCallbacks(timeout);
            if (gatt != null) {
                gatt.close();
            }
            if (retries++ < reConnectCount) {
                log("reconnect " + device.getMac());
                mainHandler.postDelayed(this::open, reConnectInterval);
                return;
            }
            // Every connect failure, a timeout included, gets code 102 here, while FastBle reports
            // a timeout with its own code.
            callback.onConnectFail(device, new BleException(102, why));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> {
                if (dropped || g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected) {
                        connected = false;
                        synchronized (connections) {
                            connections.remove(device.getKey(), this);
                        }
                        g.close();
                        callback.onDisConnected(activeDisconnect, device, g, status);
                    } else {
                        fail("连接失败, status " + status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> {
                if (dropped || g != gatt || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("发现服务失败");
                    return;
                }
                mainHandler.removeCallbacks(timeout);
                connected = true;
                Connection old;
                synchronized (connections) {
                    old = connections.put(device.getKey(), this);
                }
                if (old != null) {
                    old.drop();
                }
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            if (notifyCallback != null && value != null && !dropped) {
                byte[] data = Arrays.copyOf(value, value.length);
                post(() -> notifyCallback.onCharacteristicChanged(data));
            }
        }
    }
}
