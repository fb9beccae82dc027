/*
 * Downloads a firmware image over HTTP and streams it to a connected BLE device in small OTA
 * command packets, then tells the device to reboot. The user first scans for and connects a device
 * through BleManager; the same MAC is then handed to the BluetoothLeClass singleton, whose
 * callbacks fill the shared volatile fields recvValue, recv_data and writeStatus. An update runs
 * in this order: confirm in a VerDialog, locate the send and receive characteristics, fetch the
 * download URL, download the file, then transfer it on a worker thread. The worker sends each
 * command, spins until a callback sets the shared flags, and posts progress and results back to
 * the UI through MyHandler.
 */
package com.clj.teaiyang;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.teaiyang.adapter.DeviceAdapter;
import com.clj.teaiyang.dialog.VerDialog;
import com.clj.teaiyang.firmware.BluetoothLeClass;
import com.clj.teaiyang.firmware.NewWriterOperation;
import com.clj.teaiyang.operation.OperationActivity;
import com.clj.teaiyang.retrofit.Retrofit_ay;
import com.clj.teaiyang.retrofit.TeAiYang_Api;
import com.clj.teaiyang.utils.HttpUtil;
import com.clj.teaiyang.utils.ToastUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.orhanobut.hawk.Hawk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareUpdateActivity extends AppCompatActivity  {
    public static final String TAG = FirmwareUpdateActivity.class.getSimpleName();

    /**
     * Shared by handleUpdate or checkBLE, which create it, and downLoadFirmware, which drives its
     * progress bar, so a VerDialog must exist before any download starts.
     */
    private VerDialog dialog;

    @BindView(R.id.btn_connect_blt)
    Button btnConnectBlt;
    protected ImageView backImg;
    @BindView(R.id.btn_update)
    Button bntUpdate;

    /**
     * Handshake flag between threads: the worker sets it to 0 before a command and polls until the
     * receive listener sets it to 1; volatile makes the callback's write visible to the polling
     * loop.
     */
    private volatile int recv_data;
    /**
     * Last notification payload from the device, written before recv_data is raised so the worker
     * reads the matching reply.
     */
    private volatile byte[] recvValue = null;
    public static final int DEVICE_8010 = 0;
    public static final int DEVICE_8010H = 1;
    private boolean isconnect = false;
    /**
     * Set true by the write listener only when a write reports GATT_SUCCESS; the transfer loop
     * waits for it after each packet and clears it again.
     */
    private volatile boolean writeStatus = false;
    private BluetoothLeClass bleclass;
    private BluetoothGattDescriptor descriptor = null;
    private BluetoothGattCharacteristic mgattCharacteristic = null;
    private BluetoothGattCharacteristic characteristic_write;
    private BluetoothGattCharacteristic characteristic_read;
    private BluetoothGattCharacteristic characteristic_update;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGatt bluetoothGatt;
    /**
     * Created in onCreate on the main thread, so messages posted from the transfer thread are
     * handled on the UI thread.
     */
    private MyHandler mHandler;
    /**
     * Alternate flash start address, 5 * 16 * 1024 = 81920.
     */
    private int sencondaddr = (5 * 16 * 1024);
    private int writePrecent;
    public static final int RESULT_CODE = 1000;
    private TextView precenttv;
    /**
     * Has no assignment in this class, so it keeps the int default 0 when compared with the
     * device's reported base address.
     */
    private int firstaddr;
    /**
     * Builds and writes OTA command packets and decodes reply bytes; every send_data call passes
     * mgattCharacteristic and bleclass.
     */
    private NewWriterOperation woperation;
    /**
     * Characteristic UUID that checkBLE treats as the command (send) characteristic.
     */
    private static final String UUID_KEY_DATA ="00002a00-0000-1000-8000-00805f9b34fb";
    /**
     * Looked up in onConnectSuccess to get characteristic_update, which checkBLE subscribes to.
     */
    public static final String UUID_DES = "8EC90003-F315-4F60-9FB8-938830DAEA50";
    /**
     * Descriptor UUID whose value is set to ENABLE_NOTIFICATION_VALUE to turn on notifications for
     * a characteristic.
     */
    private static final String UUID_CCC = "00002902-0000-1000-8000-00805f9b34fb";

    private BluetoothLeClass.OnConnectingListener mOnConnecting =
            new BluetoothLeClass.OnConnectingListener() {
                @Override
                public void onConnecting(BluetoothGatt gatt) {
                    isconnect = true;
                    Log.d(TAG, "onConnecting: ----");
                }

            };
    private BluetoothLeClass.OnConnectListener mOnConnect =
            new BluetoothLeClass.OnConnectListener() {
                @Override
                public void onConnect(BluetoothGatt gatt) {
                    isconnect = false;
                    Log.d(TAG, "mOnConnect: ----");
                }

            };
    private BluetoothLeClass.OnDisconnectListener mOnDisconnect =
            new BluetoothLeClass.OnDisconnectListener() {
                @Override
                public void onDisconnect(BluetoothGatt gatt) {
                    isconnect = false;
                    Log.d(TAG, "mOnDisconnect: ----");
                }

            };

    /**
     * Refreshes gattServices from BluetoothLeClass once discovery finishes; prepareDev later walks
     * this list.
     */
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover =
            new BluetoothLeClass.OnServiceDiscoverListener() {
                @Override
                public void onServiceDiscover(BluetoothGatt gatt) {
                    gattServices = bleclass.getSupportedGattServices();
                    Log.d(TAG, "mOnServiceDiscover: gattlist.size = " + gattServices.size());
                }

            };

    /**
     * Stores the payload first and raises the flag second, so a worker that sees recv_data == 1
     * also sees the new recvValue.
     */
    private BluetoothLeClass.OnRecvDataListerner mOnRecvData =
            new BluetoothLeClass.OnRecvDataListerner() {
                @Override
                public void OnCharacteristicRecv(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    recvValue = characteristic.getValue();
                    setRecv_data(1);
                }

            };
    private BluetoothLeClass.OnWriteDataListener mOnWriteData =
            new BluetoothLeClass.OnWriteDataListener() {
                @Override
                public void OnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.d(TAG, "Write status ---> " + (status == BluetoothGatt.GATT_SUCCESS));
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        writeStatus = true;
                    }
                }

            };


    /**
     * Command codes passed as the first argument of send_data; the transfer uses NVDS_TYPE,
     * GET_STR_BASE, PAGE_ERASE, WRITE_DATA and REBOOT.
     */
    public static final int OTA_CMD_NVDS_TYPE = 0;
    public static final int OTA_CMD_GET_STR_BASE	 =	1;
    public static final int OTA_CMD_PAGE_ERASE 	 =	3;
    public static final int OTA_CMD_CHIP_ERASE 	 =	4;
    public static final int OTA_CMD_WRITE_DATA	 =	5;
    public static final int OTA_CMD_READ_DATA 	 =	6;
    public static final int OTA_CMD_WRITE_MEM	 = 	7;
    public static final int OTA_CMD_READ_MEM	 = 	8;
    public static final int OTA_CMD_REBOOT		 = 	9;
    public static final int OTA_CMD_NULL		 = 	10;

    /**
     * Services of the connected device, set by onConnectSuccess and again by service discovery.
     */
    public List<BluetoothGattService> gattServices;
    private DeviceAdapter mDeviceAdapter;

    /**
     * Binds views, then wires the BluetoothLeClass listeners that feed the shared handshake
     * fields, and sets up BleManager for scanning and connecting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        ButterKnife.bind(this);
        backImg = findViewById(R.id.iv_back);
        mHandler = new MyHandler();
        woperation = new NewWriterOperation();

        // BluetoothLeClass is a singleton, so these listeners replace any set earlier by another
        // screen.
        bleclass = BluetoothLeClass.getInstance();
        // Initializes Bluetooth adapter.
        if (!bleclass.initialize()) {
            Log.e(TAG, "Unable to initialize Bluetooth");
            finish();
        }
        bleclass.setOnConnectingListener(mOnConnecting);
        bleclass.setOnConnectListener(mOnConnect);
        bleclass.setOnDisconnectListener(mOnDisconnect);
        bleclass.setOnServiceDiscoverListener(mOnServiceDiscover);
        bleclass.setOnRecvDataListener(mOnRecvData);
        bleclass.setOnWriteDataListener(mOnWriteData);
        showBackBtn();
        BleManager.getInstance().init(getApplication());

        // One reconnect attempt after 5000 ms, a 20000 ms connect timeout, and a 5000 ms timeout
        // for each operation.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
    }

    /**
     * Opens the scan-and-pick dialog only when no device is connected yet.
     */
    public void btnConnect(View view) {
        if (!BleManager.getInstance().isConnected(curBleDevice)) {    //判断是否连接，未连接的话再添加点击事件进行连接
            showCustomizeDialog();
        }
    }

    /**
     * Runs the update chain only if the user confirms and prepareDev finds the device connected.
     */
    private void handleUpdate() {
        dialog = new VerDialog(this, "固件升级");
        dialog.setSureSelectCallback(() -> {
            if (prepareDev()) {
                getUpdateInfo();
            }
        });
        dialog.show();
    }

    /**
     * Asks the server for the OTA record; on a successful status with a non-empty data.url it
     * starts the download, otherwise it logs or shows a toast.
     */
    public void getUpdateInfo() {
        //1、调接口获取固件升级信息
        Retrofit_ay.getInstance().getRetrofitBo_ke()
                .create(TeAiYang_Api.class)
                .getOtaInfo("OTA")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                // The body is read as raw bytes and parsed as JSON; a null body,
                                // bad JSON or missing keys all land in the catch below and show
                                // the failure toast.
                                String string = new String(response.body().bytes());
                                Log.i(TAG, "获取固件升级信息返回--> " + string);
                                JSONObject jsonObject = new JSONObject(string);
                                int status = jsonObject.getInt("status");
                                if (status == HttpUtil.REQUEST_SUCCEED_CODE) {
                                    Log.d(TAG, "获取固件升级信息返回成功!");
                                    String url = jsonObject.getJSONObject("data").getString("url");

                                    //2、有升级链接的话执行下载升级
                                    if (!TextUtils.isEmpty(url)) {
                                        downLoadFirmware(url);
                                    } else {
                                        ToastUtil.showCenter("升级链接为空!");
                                    }

                                } else {
                                    Log.d(TAG, "获取固件升级信息失败:" + jsonObject.getString("msg"));
                                }

                            } catch (Exception e) {
                                ToastUtil.showCenter("获取固件升级信息失败");
                            }
                        } else {
                            Log.d(TAG, "获取固件升级信息返回失败!");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d(TAG, "获取固件升级信息返回失败!");

                    }
                });
    }

    /**
     * Downloads the image to a fixed file under the app's external files directory, reporting
     * progress in the dialog, then starts the BLE transfer.
     */
    private void downLoadFirmware(String downUrl) {
        String fileName = "firmware_update.bin";
        String dirPath = getExternalFilesDir("/download/").getPath();
        File downloadFile = new File(dirPath, fileName);
        // Removes any earlier image so the file received here comes only from this download.
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        Log.d(TAG, "downLoadFirmware: path="+ new File(dirPath, fileName).getAbsolutePath());
        OkGo.<File>get(downUrl)
                .tag(FirmwareUpdateActivity.this)
                .execute(new FileCallback(dirPath, fileName) {
                    @Override
                    public void onStart(Request<File, ? extends Request> request) {
                        super.onStart(request);
                        dialog.startProgress();
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<File> response) {
                        super.onError(response);
                        ToastUtil.showCenter("下载失败");
                        dialog.retryStart();
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                        // progress.fraction runs from 0 to 1; for example 0.42 gives a rate of 42.
                        int rate = (int) (progress.fraction * 100);
                        Log.d(TAG, "downloadProgress: rate="+rate);
                        dialog.setProgressBarValue( rate);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                        dialog.dismiss();
                        File loadFile = response.body();
                        // Files under 100 bytes are rejected before any device command is sent.
                        if (loadFile.length() < 100) {
                            ToastUtil.showCenter("请选择有效的配置文件");
                            return;
                        }
                        Log.d(TAG, "onSuccess: loadFile = " + loadFile.getAbsolutePath() + " size=" + loadFile.length());
                        // The transfer blocks in polling loops, so it runs on its own thread
                        // instead of the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    doSendFileByBluetooth(loadFile.getAbsolutePath());
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
    }

    /**
     * Subscribes to device characteristics found through BleManager, then asks the server for the
     * latest OTA version and offers a download dialog.
     */
    private void checkBLE() {
        for (BluetoothGattService service : BleManager.getInstance().getBluetoothGattServices(curBleDevice)) {
            gattCharacteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic character : gattCharacteristics) {
                if (character.getUuid().toString().equals(UUID_KEY_DATA)) {
                    mgattCharacteristic = character;
                    setTitle("找到端口");
                }
                // Every characteristic carrying this descriptor gets notifications enabled, and
                // the last one seen is kept as characteristic_read.
                descriptor = character.getDescriptor(UUID.fromString(UUID_CCC));
                if (descriptor != null) {
                    characteristic_read = character;
                    bleclass.setCharacteristicNotification(character, true);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bleclass.writeDescriptor(descriptor);
                }

            }
        }
        // Also enables notifications on the characteristic found by UUID_DES in onConnectSuccess.
        descriptor = characteristic_update.getDescriptor(UUID.fromString(UUID_CCC));
        if (descriptor != null) {
            bleclass.setCharacteristicNotification(characteristic_update, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bleclass.writeDescriptor(descriptor);
        }
        Map<String, String> map = new HashMap<>();
        map.put("type", "OTA");
        // Shows the confirm dialog only on a success code; confirming goes straight to
        // downLoadFirmware.
        HttpUtil.getInstance().GET("system/getLatestVersion", map, new HttpUtil.CallBack() {
            @Override
            public void onCallback(int code, String msg, Object data) {
                if (code != HttpUtil.REQUEST_SUCCEED_CODE) return;
                try {
                    final JSONObject jsonObject = new JSONObject(data.toString());
                    final String url = jsonObject.getString("url");
                    if (url != null) {
                        dialog = new VerDialog(FirmwareUpdateActivity.this, "固件升级");
                        dialog.setSureSelectCallback(new VerDialog.SureSelectCallback() {
                            @Override
                            public void selectSure() {
                                downLoadFirmware(url);
                            }
                        });
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs the OTA sequence on the calling thread: read the device type, negotiate MTU, get the
     * base address, erase pages, write the file packet by packet, then reboot. Each step waits on
     * the shared flags, and any wait returns early once checkDisconnect sees the link drop.
     */
    public void doSendFileByBluetooth(String fpath) throws FileNotFoundException {
        // Message 7 shows the updating toast.
        mHandler.sendEmptyMessage(7);
        int recv_devicetype = DEVICE_8010;
        if (!TextUtils.isEmpty(fpath)) {
            File file = new File(fpath);
            FileInputStream fis = new FileInputStream(file);
            long totleF = file.length();
            int addr = 0;
            int total_bytes_written = 0;

            BufferedInputStream bis = new BufferedInputStream(fis);

            // Cleared before each command so the wait below only ends on a reply to that command.
            setRecv_data(0);
            Log.d(TAG, "1.OTA_CMD_NVDS_TYPE....");
            woperation.send_data(OTA_CMD_NVDS_TYPE, 0, null, 0, mgattCharacteristic, bleclass);
            while (getRecv_data() != 1) {
                if (checkDisconnect())
                    return;
            }
            // Bit 0x10 of the reply picks the device type and the MTU to request: clear gives
            // DEVICE_8010 with 247, set gives DEVICE_8010H with 512.
            int nvds_type = woperation.bytetochar(recvValue);
            if ((nvds_type & 0x10) == 0) {
                recv_devicetype = DEVICE_8010;
                Log.d(TAG, "deviceType = DEVICE_8010    mtu = 247");
                bleclass.requestMtu(247);
            } else {
                recv_devicetype = DEVICE_8010H;
                Log.d(TAG, "deviceType = DEVICE_8010H    mtu = 512");
                bleclass.requestMtu(512);
            }

            // Waits in 100 ms steps for bleclass to report that the MTU changed, since the payload
            // size below depends on mtuSize.
            while (bleclass.mtuChange != true) {
                if (checkDisconnect()) return;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                Log.d(TAG, "mtuChange = " + bleclass.mtuChange);
            }
            // payload per packet: MTU minus ATT header (3) and OTA command header (9)
            int maxlen = bleclass.mtuSize - 3;
            maxlen = maxlen - 9;
            // For example, an mtuSize of 247 gives a 235-byte buffer, and 512 gives 500.
            byte[] buf = new byte[maxlen];
            setRecv_data(0);

            Log.d(TAG, "2.获取新固件基地址....");
            woperation.send_data(OTA_CMD_GET_STR_BASE, 0, null, 0, mgattCharacteristic, bleclass);
            while (getRecv_data() != 1)
            {
                if(checkDisconnect()) return;
            }
            // For DEVICE_8010 the write goes to whichever of the two slots the device is not
            // reporting: a reported base equal to firstaddr (0) sends it to 81920, anything else
            // sends it to 0. DEVICE_8010H writes at the reported address.
            if (recv_devicetype == DEVICE_8010) {
                int getaddrF = woperation.bytetoint(recvValue);
                if (getaddrF == firstaddr) {
                    addr = sencondaddr;
                } else {
                    addr = firstaddr;
                }
                Log.d(TAG, "addr = " + addr);
            } else if (recv_devicetype == DEVICE_8010H) {
                addr = woperation.bytetoint(recvValue);
                Log.d(TAG, "addr = " + addr);
            } else {
                return;
            }
            setRecv_data(0);
            Log.d(TAG, "3.开始擦除扇区.... addr="+addr);
            // Any nonzero return means the link dropped during erase, so the transfer stops.
            if (page_erase(addr, totleF, mgattCharacteristic, bleclass) != 0) return;

            try {
                int rlen = 0;
                int lastlen = 0;
                Log.d(TAG, "4.开始写入升级文件.... addr="+addr);
                // Each packet carries its flash address; addr moves forward by the bytes read, so
                // the last short read still lands right after the previous packet.
                while ((rlen = bis.read(buf, 0, maxlen)) != -1) {
                    woperation.send_data(OTA_CMD_WRITE_DATA, addr, buf, rlen, mgattCharacteristic, bleclass);
                    addr = addr + rlen;
                    total_bytes_written += rlen;
                    // For example, 117500 of 235000 bytes gives 50; a message is posted only when
                    // the whole percent rises above writePrecent.
                    float per_temp = ((float) total_bytes_written / totleF) * 100;
                    int percent_complete = (int) per_temp;
                    if (percent_complete > writePrecent) {
                        writePrecent = percent_complete;
                        mHandler.sendEmptyMessage(1);
                    }
                    // A packet is complete only after both the GATT write success and a
                    // notification reply arrive; the next packet is not sent before then.
                    while(writeStatus == false){
                        if(checkDisconnect()) return;
                    }
                    writeStatus = false;
                    while (getRecv_data() != 1){
                        if(checkDisconnect()) return;
                    }
                    setRecv_data(0);
                    lastlen = rlen;
                }
                // wait until the device acknowledges the last written packet
                while (woperation.bytetoint(recvValue) != (addr - lastlen)) {
                    if(checkDisconnect()) return;
                }
                Log.d(TAG, "5.重启...");
                // Message 0 then finishes the activity.
                woperation.send_data(OTA_CMD_REBOOT, 0, null, 0, mgattCharacteristic, bleclass);
                mHandler.sendEmptyMessage(0);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getApplicationContext(), "请选择要发送的文件!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Erases enough 4 KB pages to cover fsize, starting at startaddr and waiting for a reply after
     * each page. A file of 10000 bytes gives 2 full pages plus a remainder of 1808, so 3 pages at
     * startaddr, +4096 and +8192. Returns 0 when done, -1 on disconnect.
     */
    private int page_erase(int startaddr, long fsize, BluetoothGattCharacteristic mgattCharacteristic, BluetoothLeClass bleclass) {
        int retsult = 0;
        int addr = startaddr;
        long page_num = fsize / (4 * 1024);
        if ((fsize % (4 * 1024)) != 0) {
            page_num++;
        }
        for (int i = 0; i < page_num; i++) {
            woperation.send_data(OTA_CMD_PAGE_ERASE, addr, null, 0, mgattCharacteristic, bleclass);
            while (getRecv_data() != 1) {
                if (checkDisconnect()) return -1;
            }
            setRecv_data(0);
            addr = addr + (4 * 1024);
        }
        return retsult;
    }

    public int getRecv_data() {
        return recv_data;
    }

    /**
     * Returns false without a GATT handle or below Lollipop; otherwise returns the result of
     * BluetoothGatt.requestMtu.
     */
    public boolean requestMtu(int mtu) {
        if (bluetoothGatt == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
        return bluetoothGatt.requestMtu(mtu);
    }

    public void setRecv_data(int recv_data) {
        this.recv_data = recv_data;
    }

    /**
     * Returns false only when the device is not connected. Otherwise it picks, in services whose
     * UUID ends in fe00, the characteristic ending in ff01 as the send path and enables
     * notifications on the one ending in ff02.
     */
    private boolean prepareDev() {
        if (!BleManager.getInstance().isConnected(curBleDevice)) {
            ToastUtil.showCenter("蓝牙未连接,请重试!");
            return false;
        }

        for (BluetoothGattService gattService : gattServices) {
            String uuid = gattService.getUuid().toString();
            // Matching is on lowercase UUID suffixes, so letter case in the UUID does not matter.
            if (!TextUtils.isEmpty(uuid) && uuid.toLowerCase().endsWith("fe00")) {
                gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic character : gattCharacteristics) {
                    Log.d(TAG, "onCreate: uuid = " + character.getUuid().toString());
                    if (character.getUuid().toString().toLowerCase().endsWith("ff01")) {
                        mgattCharacteristic = character;
                        Log.d(TAG, "onCreate: 找到send端口 = " + character.getUuid().toString());
                    } else if (character.getUuid().toString().toLowerCase().endsWith("ff02")) {
                        descriptor = character.getDescriptor(UUID.fromString(UUID_CCC));
                        if (descriptor != null) {
                            Log.d(TAG, "onCreate: 找到recv端口 = " + character.getUuid().toString());
                            bleclass.setCharacteristicNotification(character, true);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            bleclass.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }
        return true;
    }



    //bleMgr 点击列表 连接
    private AlertDialog ad;
    /**
     * Set only in onConnectSuccess; every connected check and checkDisconnect use it.
     */
    private BleDevice curBleDevice;
    /**
     * Builds a fresh device list adapter each time, shows it in a dialog, and starts the
     * permission, scan and connect chain through checkPermissions.
     */
    private void showCustomizeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
        final View dialogView = LayoutInflater.from(FirmwareUpdateActivity.this)
                .inflate(R.layout.layout_ble_list_dialog, null);

        //设备列表
        mDeviceAdapter = new DeviceAdapter(FirmwareUpdateActivity.this);
        mDeviceAdapter.setOnDeviceClickListener(new DeviceAdapter.OnDeviceClickListener() {

            @Override
            public void onConnect(BleDevice bleDevice) {
                // Picking a device stops the scan and closes the dialog before connecting, and
                // stores its MAC in Hawk under "glasses_mac".
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().cancelScan();
                    ad.dismiss();
                    connect(bleDevice);

                    //保存设备mac地址
                    Hawk.put("glasses_mac", bleDevice.getMac());
                }
            }

            @Override
            public void onDisConnect(final BleDevice bleDevice) {
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                }
            }

            // Opens OperationActivity for a connected device, passing it as the "key_data" extra.
            @Override
            public void onDetail(BleDevice bleDevice) {
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    Intent intent = new Intent(FirmwareUpdateActivity.this, OperationActivity.class);
                    intent.putExtra("key_data", bleDevice);
                    startActivity(intent);
                }
            }
        });
        ListView listView_device = dialogView.findViewById(R.id.list_device);
        listView_device.setAdapter(mDeviceAdapter);

        dialogView.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });
        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
        builder.setView(dialogView);
        // ad is assigned here, before any list click or the close button can call ad.dismiss().
        ad = builder.show();

        checkPermissions();

    }


    /**
     * Posts message 3 (update failed) when the device is no longer connected; every wait loop in
     * the transfer calls this to stop early.
     */
    boolean checkDisconnect(){
        if(!BleManager.getInstance().isConnected(curBleDevice)){
            mHandler.sendEmptyMessage(3);
            return true;
        }
        return false;
    }
    /**
     * Connects through BleManager. On success it records the device, its services and the
     * characteristics of one fixed service, passes the MAC to BluetoothLeClass, adds the device to
     * the list, and subscribes to characteristic_read.
     */
    private void connect(final BleDevice bleDevice) {

        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Toast.makeText(FirmwareUpdateActivity.this, getString(R.string.connect_fail), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                curBleDevice = bleDevice;

                gattServices = BleManager.getInstance().getBluetoothGattServices(curBleDevice);
                bluetoothGattService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                characteristic_write = bluetoothGattService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                characteristic_read = bluetoothGattService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                characteristic_update = bluetoothGattService.getCharacteristic(UUID.fromString(UUID_DES));

                bluetoothGatt = gatt;
                bluetoothGatt.setCharacteristicNotification(characteristic_read, true);
                // The OTA commands go through bleclass, so it gets the same device by MAC in
                // addition to the BleManager link.
                bleclass.connect(bleDevice.getMac());
                // mDeviceAdapter is the one created in showCustomizeDialog, which always runs
                // before connect.
                mDeviceAdapter.addDevice(bleDevice);
                mDeviceAdapter.notifyDataSetChanged();

                BleManager.getInstance().notify(
                        bleDevice,
                        characteristic_read.getService().getUuid().toString(),
                        characteristic_read.getUuid().toString(),
                        new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }

                            @Override
                            public void onNotifyFailure(final BleException exception) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        });


            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }
        });
    }

    /**
     * Turns the adapter on if it is off, then handles fine location: if already granted it
     * continues at once, otherwise it requests it with REQUEST_CODE_PERMISSION_LOCATION.
     */
    private void checkPermissions() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }


    /**
     * Scanning starts only when location is granted and, on Android M and above, GPS is on;
     * otherwise a dialog that cannot be dismissed offers location settings or closes the activity.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(FirmwareUpdateActivity.this)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FirmwareUpdateActivity.this.finish();
                                }
                            })
                            .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    FirmwareUpdateActivity.this.startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    setScanRule();
                    startScan();
                }
                break;
        }
    }


    /**
     * Request codes for the GPS settings screen and the location permission request.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;

    /**
     * Sends each permission granted in the location request back through onPermissionGranted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i]);
                }
            }
        }
    }

    /**
     * Sets the scan filter from fixed strings: an empty UUID string gives no service filter, and
     * the name string is split on commas into the allowed names.
     */
    private void setScanRule() {

        String[] uuids;
        String str_uuid = "";
        if (TextUtils.isEmpty(str_uuid)) {
            uuids = null;
        } else {
            uuids = str_uuid.split(",");
        }
        UUID[] serviceUuids = null;
        if (uuids != null && uuids.length > 0) {
            serviceUuids = new UUID[uuids.length];
            for (int i = 0; i < uuids.length; i++) {
                String uuid = uuids[i];
                String[] items = uuid.split("-");
                // An entry without five dash-separated parts becomes a null slot instead of
                // throwing from UUID.fromString.
                if (items.length != 5) {
                    serviceUuids[i] = null;
                } else {
                    serviceUuids[i] = UUID.fromString(uuid);
                }
            }
        }

        String[] names;
        String str_name = "teaiyang";
        if (TextUtils.isEmpty(str_name)) {
            names = null;
        } else {
            names = str_name.split(",");
        }

        String mac = null;

        // Also turns on autoConnect and sets a 10000 ms scan timeout.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)      // 只扫描指定的服务的设备，可选
                .setDeviceName(true, names)         // 只扫描指定广播名的设备，可选
                .setDeviceMac(mac)                  // 只扫描指定mac的设备，可选
                .setAutoConnect(true)              // 连接时的autoConnect参数，可选，默认false
                .setScanTimeOut(10000)              // 扫描超时时间，可选，默认10秒
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }


    /**
     * Clears the list when a scan starts and adds only devices whose advertised name matches the
     * filter name again.
     */
    private void startScan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                mDeviceAdapter.clearScanDevice();
                mDeviceAdapter.notifyDataSetChanged();

            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                if ("teaiyang".equals(bleDevice.getName())) {
                    mDeviceAdapter.addDevice(bleDevice);
                }
                mDeviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }


        });
    }

    /**
     * Shows the back arrow and makes it close the activity; does nothing if the layout has no
     * iv_back view.
     */
    protected void showBackBtn() {
        if (backImg != null) {
            backImg.setVisibility(View.VISIBLE);
            backImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirmwareUpdateActivity.this.finish();
                }
            });
        }
    }

    /**
     * Starts the update from the btn_update view only when curBleDevice is connected.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_update:
                if (!BleManager.getInstance().isConnected(curBleDevice)) {
                    ToastUtil.showCenter("请先连接蓝牙!");
                } else {
                    handleUpdate();
                }
                break;
        }
    }

    /**
     * Checks for a null device first, then for a live connection, before starting the update
     * dialog.
     */
    public void btnUpdate(View view) {
        if (curBleDevice == null) {
            ToastUtil.showCenter("请连接蓝牙!");
        } else {
            if (!BleManager.getInstance().isConnected(curBleDevice)) {
                ToastUtil.showCenter("请连接蓝牙!");
            } else {
                handleUpdate();
            }
        }
    }

    /**
     * Treats a missing LocationManager as GPS off.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    /**
     * Turns worker-thread codes into UI actions: 0 closes the screen, 2 to 9 show status toasts.
     */
    private class MyHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    finish();
                    break;
                case 1:
                    byte[] data = (byte[]) msg.obj;
                    break;
                case 2:
                    ToastUtil.showCenter("擦除失败");
                    break;
                case 3:
                    ToastUtil.showCenter("更新失败");
                    break;
                case 4:
                    ToastUtil.showCenter("读取失败");
                    break;
                case 5:
                    ToastUtil.showCenter("读取成功");
                    break;
                case 6:
                    ToastUtil.showCenter("写入成功");
                    break;
                case 7:
                    ToastUtil.showCenter("正在更新");
                    break;
                case 8:
                    ToastUtil.showCenter("无接收数据");
                    break;
                case 9:
                    ToastUtil.showCenter("写入成功");
                    break;

            }

        }
    }



    //弹窗
    static Dialog mDialog;
    private void showBltDialog() {
    }


}
