/*
 * Detail screen for one connected device, passed as the parcelable KEY_DATA extra. onCreate shows
 * the device's name and MAC, lists the UUID of each GATT service BleManager reports for it, and
 * registers with ObserverManager. When a disconnect is reported for the same device key, the
 * screen finishes, and onDestroy unregisters it.
 */
package com.clj.teaiyang.operation;

import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.teaiyang.R;
import com.clj.teaiyang.comm.Observer;
import com.clj.teaiyang.comm.ObserverManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 已连接设备的详情：名称、MAC 和服务列表，设备断开时关闭
 */
public class OperationActivity extends AppCompatActivity implements Observer {
    public static final String KEY_DATA = "key_data";
    private BleDevice bleDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);
        bleDevice = getIntent().getParcelableExtra(KEY_DATA);
        // Without a device there is nothing to show, so the screen closes before registering as an
        // observer; the later deleteObserver then simply removes nothing.
        if (bleDevice == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.txt_name)).setText(bleDevice.getName());
        ((TextView) findViewById(R.id.txt_mac)).setText(bleDevice.getMac());
        List<String> services = new ArrayList<>();
        for (BluetoothGattService service : BleManager.getInstance().getBluetoothGattServices(bleDevice)) {
            services.add(service.getUuid().toString());
        }
        ListView list_service = findViewById(R.id.list_service);
        list_service.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, services));
        ObserverManager.getInstance().addObserver(this);
    }

    @Override
    public void disConnected(BleDevice device) {
        // Devices are matched by key rather than by object, since the notified instance need not
        // be the one received in the intent.
        if (device != null && bleDevice != null && device.getKey().equals(bleDevice.getKey())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObserverManager.getInstance().deleteObserver(this);
    }
}
