/*
 * Backs a ListView of BLE devices with at most one row per device key. Scan results come in
 * through addDevice, and clearScanDevice drops every device BleManager reports as not connected.
 * getView asks BleManager for each row's live connection state to choose which buttons to show.
 * Button taps go to the single OnDeviceClickListener, which is read at click time, so a listener
 * set later still receives them.
 */
package com.clj.teaiyang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.teaiyang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备列表：名称、MAC，以及连接、断开、详情按钮
 */
public class DeviceAdapter extends BaseAdapter {
    private final Context context;
    private final List<BleDevice> bleDeviceList = new ArrayList<>();
    private OnDeviceClickListener mListener;

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void addDevice(BleDevice bleDevice) {
        // Any entry with the same key is removed first, so a repeated scan result replaces the old
        // row and moves to the end instead of adding a duplicate.
        removeDevice(bleDevice);
        bleDeviceList.add(bleDevice);
    }

    public void removeDevice(BleDevice bleDevice) {
        // Since addDevice is the only way entries are added, at most one entry matches the key
        // here.
        for (int i = 0; i < bleDeviceList.size(); i++) {
            if (bleDevice.getKey().equals(bleDeviceList.get(i).getKey())) {
                bleDeviceList.remove(i);
            }
        }
    }

    /**
     * 清除未连接的设备
     */
    public void clearScanDevice() {
        // Walks from the end so that removing an entry does not shift the ones not yet checked.
        // With entries A, B, C and only B disconnected, index 1 is removed and index 0 is still
        // visited.
        for (int i = bleDeviceList.size() - 1; i >= 0; i--) {
            if (!BleManager.getInstance().isConnected(bleDeviceList.get(i))) {
                bleDeviceList.remove(i);
            }
        }
    }

    @Override
    public int getCount() {
        return bleDeviceList.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return bleDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_device, parent, false);
        }
        final BleDevice bleDevice = getItem(position);
        boolean isConnected = BleManager.getInstance().isConnected(bleDevice);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(bleDevice.getName());
        ((TextView) convertView.findViewById(R.id.txt_mac)).setText(bleDevice.getMac());
        View btn_connect = convertView.findViewById(R.id.btn_connect);
        View btn_disconnect = convertView.findViewById(R.id.btn_disconnect);
        View btn_detail = convertView.findViewById(R.id.btn_detail);
        btn_connect.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        btn_disconnect.setVisibility(isConnected ? View.VISIBLE : View.GONE);
        btn_detail.setVisibility(isConnected ? View.VISIBLE : View.GONE);
        // Listeners are set again on every call because a recycled row view must act on the device
        // now at this position, not the one it showed before.
        btn_connect.setOnClickListener(v -> {
            if (mListener != null) mListener.onConnect(bleDevice);
        });
        btn_disconnect.setOnClickListener(v -> {
            if (mListener != null) mListener.onDisConnect(bleDevice);
        });
        btn_detail.setOnClickListener(v -> {
            if (mListener != null) mListener.onDetail(bleDevice);
        });
        return convertView;
    }

    public interface OnDeviceClickListener {
        void onConnect(BleDevice bleDevice);

        void onDisConnect(BleDevice bleDevice);

        void onDetail(BleDevice bleDevice);
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.mListener = listener;
    }
}
