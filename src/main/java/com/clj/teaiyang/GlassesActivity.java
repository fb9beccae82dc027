/*
 * Drives a pair of Bluetooth LE glasses from one screen: the user scans for devices named
 * "teaiyang" and connects, and the mode buttons send hex command strings to the device's GATT
 * characteristics. Mode buttons go through changeMode or their own handlers. These write a fixed
 * pair of leading commands, stop any running smart or training countdown, mark the chosen button
 * and remember the command in modeCmd so that a reconnect can replay it. Smart and training modes
 * add up their run time across sessions and use Handler delays to send closing commands once their
 * limits are used up. Device notifications are parsed into distance, temperature, light and a
 * battery percentage, then shown on screen and sent to an HTTP endpoint. A stored member id of
 * "111" makes each mode button only change its selection, without talking to the device.
 */
package com.clj.teaiyang;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.OnClick;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.clj.teaiyang.adapter.DeviceAdapter;
import com.clj.teaiyang.comm.ObserverManager;
import com.clj.teaiyang.operation.OperationActivity;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GlassesActivity extends AppCompatActivity {

    /**
     * Request code for the location-settings screen; onActivityResult matches on it before
     * rescanning.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only reacts to results
     * carrying this code.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;

    /**
     * Device that is currently or was last connected; set in onConnectSuccess and reused by the
     * reconnect loop and by the connected checks.
     */
    private BleDevice curBleDevice;
    /**
     * Characteristics taken from the service in onConnectSuccess; write sends each command to both
     * of them, and both stay null until a connection succeeds.
     */
    BluetoothGattCharacteristic characteristic_write;
    BluetoothGattCharacteristic characteristic_read;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGatt bluetoothGatt;

    private Animation operatingAnim;
    private ProgressDialog progressDialog;
    private DeviceAdapter mDeviceAdapter;
    private AlertDialog.Builder builder;
    private AlertDialog ad;

    private Button btnConnect, btnSmart, btnRelax, btnProtect, btnTraining, btnExperience, btnSport, btnSleep;
    private TextView tv_power;
    /**
     * When true, the next successful connection replays modeCmd and reselects its button. The
     * reconnect paths set it, and showCustomizeDialog clears it so that a manual connection starts
     * without a mode.
     */
    private Boolean autoConnectFlag = false;
    /**
     * Last mode command sent; it is replayed after an automatic reconnect and is reported as
     * usage_mode in the telemetry request.
     */
    private String modeCmd = null;
    /**
     * True while no smart or training countdown is running. Starting a mode sets its flag to
     * false, and otherMode or the other mode's start sets it back to true.
     */
    private boolean smart_on_flag = true;
    private boolean train_on_flag = true;
    /**
     * Hours of the day (0-23) compared with Calendar.HOUR_OF_DAY: training timing may start from
     * 15:00, and smart mode counts as over from 12:00.
     */
    private static final Integer trainBeginTime = 15;
    private static final Integer smartEndTime = 12;
    private static final Integer smartEndTimeMin = 0;
    private final Integer trainBeginTimeMin = 0;
    /**
     * Total run-time budgets in milliseconds: 30 * 60 * 1000 = 1,800,000 for smart mode and 15 *
     * 60 * 1000 = 900,000 for training.
     */
    private final long smartModeLimit = 30 * 60 * 1000;
    private final long trainModeLimit = 15 * 60 * 1000;
    /**
     * Start of the current smart or training session; the elapsed time since then is added to the
     * matching count whenever that countdown stops or fires.
     */
    private Date smartModeBeginTime = new Date();
    private Date trainModeBeginTime = new Date();
    /**
     * Run time used so far, in milliseconds. It is never reset in this class, so once it reaches
     * the limit, later sessions get no countdown.
     */
    private long smartModeCountRunTime = 0;
    private long trainModeCountRunTime = 0;
    /**
     * Delayed tasks that close a mode when its budget runs out, plus the one that starts training
     * at the noon boundary. Each one is posted on its own Handler, which is created fresh each
     * time.
     */
    private Runnable smartFinalizer, trainFinalizer;
    private Runnable startTrainFinalizer;
    private Handler smartHandler, trainHandler, trainStartHandler;
    /**
     * Milliseconds from begin to end; the result is negative if end comes before begin.
     */
    long getTime(Date end, Date begin) {
        return end.getTime() - begin.getTime();
    }

    /**
     * For message 100 it turns on mode replay, waits one second on the thread this Handler is
     * bound to, and then reconnects to the last device.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                autoConnectFlag = true;
                SystemClock.sleep(1000);
                connect(curBleDevice);
            }
        }
    };
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glasses);
        initView();
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
        Intent intent = new Intent(this, NotificationServicer.class);
        startService(intent);
    }

    @OnClick({R.id.close, R.id.refresh})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.refresh:
                checkPermissions();
                break;
            case R.id.close:
                BleManager.getInstance().cancelScan();
                break;
        }
    }

    /**
     * Sends the user's profile as query parameters of one GET request. The values are joined into
     * the URL exactly as given, with no encoding, so a space or '&' in a value changes the query.
     */
    private void asyGetRequest(String id, String name, String urgentTelephone, String myTelephone, Integer age, String CornealLeft, String CornealRight, String axisOd, String nakedOd, String nakedOs, String astiPup, String correctOs, String degreesLeftDc, String degreesLeftDs, String degreesRightDc, String imgUrl, String degreesRightDs) {
        Request request = new Request.Builder()
                .url("http://api.glasses.example/api/member/PerfectUserInfo?id=" + id + "&name=" + name + "&urgentTelephone=" + urgentTelephone + "&myTelephone=" + myTelephone + "&age=" + age + "&CornealLeft=" + CornealLeft + "&CornealRight=" + CornealRight + "&axisOd=" + axisOd + "&nakedOd=" + nakedOd + "&nakedOs=" + nakedOs + "&astiPup=" + astiPup + "&correctOs=" + correctOs + "&degreesLeftDc=" + degreesLeftDc + "&degreesLeftDs=" + degreesLeftDs + "&degreesRightDc=" + degreesRightDc + "&imgUrl=" + imgUrl + "&degreesRightDs=" + degreesRightDs)
                .get()
                .build();
        // A new client is built for each call; callTimeout caps the whole call at 5 seconds, and
        // then onFailure runs.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .callTimeout(5, TimeUnit.SECONDS).build();

        //异步请求
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "onFailure ===> " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread. The body is read once and logged with a
                // timestamp, and bad JSON is only printed, not rethrown.
                final String string = response.body().string();
                Log.e("TAG", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "onResponse ===> " + string);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(string);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Uploads one telemetry sample. It does nothing unless a member id is stored, and it uses the
     * stored glasses MAC for both the bluetoothId and mac parameters.
     */
    private void asyGetRangingRequest(String ranging, String usage_mode, String head_temperature, String light_intensity, String remaining_capacity, String illuminance, String type, String light_enabled) {
        // != compares references, so only a stored value that is the same object as the literal ""
        // is skipped here; null is always skipped.
        if (Hawk.get("member_id") != null && Hawk.get("member_id") != "") {
            Request request = new Request.Builder()
                    .url("http://api.glasses.example/api/system/addRanging?memberId=" + Hawk.get("member_id") + "&bluetoothId=" + Hawk.get("glasses_mac") + "&mac=" + Hawk.get("glasses_mac") + "&ranging=" + ranging + "&usage_mode=" + usage_mode + "&head_temperature=" + head_temperature + "&light_intensity=" + light_intensity + "&remaining_capacity=" + remaining_capacity + "&illuminance=" + illuminance + "&type=" + type + "&light_enabled=" + light_enabled)
                    .get()
                    .build();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .callTimeout(5, TimeUnit.SECONDS).build();

            //异步请求
            okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("TAG", "onFailure ===> " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String string = response.body().string();
                    Log.e("TAG", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "onResponse ===> " + string);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops any running smart or training countdown. The time spent since the session began is
     * added to its run-time total first, so the budget carries over. Example: smart started
     * 10:00:00 and otherMode runs at 10:05:00, so 300,000 ms is added.
     */
    public void otherMode() {
        Date newDate = new Date();
        if (!smart_on_flag) {
            smart_on_flag = true;
            //关闭倒计时
            if (smartFinalizer != null) {
                // The total is only updated when a countdown task still exists; after the task has
                // fired it sets itself to null, and its run time has already been added inside the
                // task.
                smartModeCountRunTime = smartModeCountRunTime + getTime(newDate, smartModeBeginTime);
                smartHandler.removeCallbacks(smartFinalizer);
            }
        }
        if (!train_on_flag) {
            train_on_flag = true;
            //关闭倒计时
            if (trainFinalizer != null) {
                trainModeCountRunTime = trainModeCountRunTime + getTime(newDate, trainModeBeginTime);
                trainHandler.removeCallbacks(trainFinalizer);
            }
        }
    }

    /**
     * Asks BleManager about curBleDevice, which is null until a device has connected.
     */
    private boolean checkBleIsConnected() {
        return BleManager.getInstance().isConnected(curBleDevice);
    }

    /**
     * Binds the toolbar, the connect and mode buttons and the power label, and prepares a linear
     * rotation animation and a progress dialog that cannot be cancelled.
     */
    private void initView() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        btnConnect = findViewById(R.id.btn_connect);
        btnSleep = findViewById(R.id.btn_sleep);
        btnSport = findViewById(R.id.btn_sport);
        btnExperience = findViewById(R.id.btn_experience);
        btnSmart = findViewById(R.id.btn_smart);
        btnTraining = findViewById(R.id.btn_training);
        btnProtect = findViewById(R.id.btn_protect);
        btnRelax = findViewById(R.id.btn_relax);
        tv_power = findViewById(R.id.tv_power);
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        operatingAnim.setInterpolator(new LinearInterpolator());
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    /**
     * Selects only the button whose id matches the clicked view and clears the other six, so at
     * most one mode button is shown as selected.
     */
    void viewChange(View view) {
        btnSmart.setSelected(btnSmart.getId() == view.getId());
        btnRelax.setSelected(btnRelax.getId() == view.getId());
        btnProtect.setSelected(btnProtect.getId() == view.getId());
        btnTraining.setSelected(btnTraining.getId() == view.getId());
        btnExperience.setSelected(btnExperience.getId() == view.getId());
        btnSport.setSelected(btnSport.getId() == view.getId());
        btnSleep.setSelected(btnSleep.getId() == view.getId());
    }

    /**
     * Clears all seven mode buttons; used when a connection fails or ends, and on a manual
     * disconnect.
     */
    void closeBtnView() {
        btnSmart.setSelected(false);
        btnRelax.setSelected(false);
        btnProtect.setSelected(false);
        btnTraining.setSelected(false);
        btnExperience.setSelected(false);
        btnSport.setSelected(false);
        btnSleep.setSelected(false);
    }

    /**
     * Shared path for the simple modes. The two leading commands are written with 200 ms and 100
     * ms pauses between them, and the other countdowns are stopped before the new command is sent
     * and stored.
     */
    void changeMode(View view, String cmd) {
        // 账号 "111" 只切换按钮状态，不向设备发送指令
        if (Hawk.get("member_id") != "" && "111".equals(Hawk.get("member_id"))) {
            viewChange(view);
            switch (view.getId()) {
                case R.id.btn_sport:
                    Toast.makeText(this, "当前运动模式已选中", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_sleep:
                    Toast.makeText(this, "当前睡眠模式已选中", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_connect:
                    Toast.makeText(this, "操作连接按钮", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_smart:
                    Toast.makeText(this, "当前智能模式已选中", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_relax:
                    Toast.makeText(this, "当前轻松模式已选中", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_protect:
                    Toast.makeText(this, "当前防控模式已选中", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_training:
                    Toast.makeText(this, "当前训练模式已选中", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_experience:
                    Toast.makeText(this, "当前体验模式已选中", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "当前模式已选中", Toast.LENGTH_SHORT).show();
                    break;
            }
        } else {
            // This first write comes before the connection check; with no GATT yet, write only
            // shows its error toasts.
            write("EE6401");
            SystemClock.sleep(200);
            if (checkBleIsConnected()) {
                write("EE6800");
                SystemClock.sleep(100);
                otherMode();//关闭其他模式，如果有
                viewChange(view);
                modeCmd = cmd;
                write(modeCmd);
            } else {
                // With no connection, the device list opens in place of a mode change, so the
                // button selection and modeCmd stay as they were.
                showCustomizeDialog();
            }
        }
    }

    /**
     * Smart mode start. A second press while it is running returns early because smart_on_flag is
     * already false. Any training countdown is stopped and its time banked, and then one of two
     * commands is chosen by clock and budget.
     */
    public void btnSmartMode(View view) {
        if (Hawk.get("member_id") != "" && "111".equals(Hawk.get("member_id"))) {
            viewChange(view);
            Toast.makeText(this, "当前智能模式已选中", Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkBleIsConnected()) {
            if (!smart_on_flag) {
                return;
            }
            write("EE6401");
            SystemClock.sleep(200);
            smart_on_flag = false;
            write("EE6800");
            SystemClock.sleep(200);
            viewChange(view);
            Date newDate = new Date();
            if (!train_on_flag) {
                train_on_flag = true;
                if (trainFinalizer != null) {//如果定时器存在，停止它
                    trainModeCountRunTime = trainModeCountRunTime + getTime(newDate, trainModeBeginTime);
                    trainHandler.removeCallbacks(trainFinalizer);
                }
            }
            // Example: at 13:00 the hour 13 >= 12, so "EE6400" is sent. At 09:00 with 600,000 ms
            // used, 600,000 < 1,800,000, so "EE640001" is sent and a new session start is
            // recorded.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= smartEndTime || smartModeCountRunTime >= smartModeLimit) {//大于指定时间或超过执行时间
                modeCmd = "EE6400";
                write(modeCmd);
                smartModeCheck();
            } else {//设置定时器，设置完也要运行一次查看是否到指定时间
                modeCmd = "EE640001";
                smartModeBeginTime = new Date();
                write(modeCmd);
                smartModeCheck();
            }
        } else {
            showCustomizeDialog();
        }
    }

    /**
     * Posts smartFinalizer to fire after whatever is left of the 30-minute budget. Example:
     * 600,000 ms used gives a delay of 1,800,000 - 600,000 = 1,200,000 ms. If the budget is spent,
     * nothing is posted.
     */
    void smartModeCheck() {
        if (smartModeCountRunTime < smartModeLimit) {
            /**
             * 监听定时器
             */
            smartFinalizer = new Runnable() {
                @Override
                public void run() {
                    // When it fires, it banks the session time, clears the reference so that
                    // otherMode skips it, and writes two closing commands 100 ms apart.
                    Date newDate = new Date();
                    smartModeCountRunTime = smartModeCountRunTime + getTime(newDate, smartModeBeginTime);
                    smartFinalizer = null;
                    write("EE67000300");
                    SystemClock.sleep(100);
                    write("EE67000400");
                }
            };
            // A new Handler on the calling thread; the reference is kept so that otherMode and
            // btnTrainMode can remove the pending task.
            smartHandler = new Handler();
            Message message = new Message();
            message.what = 11;
            smartHandler.sendMessage(message);
            smartHandler.postDelayed(smartFinalizer, smartModeLimit - smartModeCountRunTime);
        }

    }

    public void btnProtectMode(View view) {
        changeMode(view, "EE6401");
    }

    public void btnRelaxMode(View view) {
        changeMode(view, "EE6402");
    }

    /**
     * Training start. It writes the two leading commands, applies the training command through
     * changeMode, and only from 15:00 onward stops smart mode and starts the training timing. A
     * second press while training timing runs returns before trainModeCheck.
     */
    public void btnTrainMode(View view) {
        if (Hawk.get("member_id") != "" && "111".equals(Hawk.get("member_id"))) {
            viewChange(view);
            Toast.makeText(this, "当前训练模式已选中", Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkBleIsConnected()) {
            write("EE6401");
            SystemClock.sleep(200);
            write("EE6800");
            SystemClock.sleep(100);
            // changeMode repeats the leading commands and also calls otherMode, which can already
            // have reset train_on_flag before the check below.
            changeMode(view, "EE6403");
            //到达指定时间后执行训练
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= trainBeginTime) {//大于指定时间
                Date newDate = new Date();
                if (!smart_on_flag) {
                    smart_on_flag = true;
                    //关闭倒计时
                    if (smartFinalizer != null) {
                        smartModeCountRunTime = smartModeCountRunTime + getTime(newDate, smartModeBeginTime);
                        smartHandler.removeCallbacks(smartFinalizer);
                    }
                }
                if (!train_on_flag) {
                    return;
                }
                train_on_flag = false;
                trainModeCheck();
            }
        } else {
            showCustomizeDialog();
        }
    }

    /**
     * 训练模式判定
     */
    void trainModeCheck() {
        // Only from 15:00 (minute >= 0 always holds) and with budget left: it records the session
        // start, sends the training command and posts a finalizer for the rest of the 15 minutes.
        // Example: 300,000 ms used gives a 600,000 ms delay.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= trainBeginTime && Calendar.getInstance().get(Calendar.MINUTE) >= trainBeginTimeMin) {//大于指定时间
            if (trainModeCountRunTime < trainModeLimit) {
                trainModeBeginTime = new Date();
                SystemClock.sleep(100);
                write("EE67000208");
                trainFinalizer = new Runnable() {
                    @Override
                    public void run() {
                        // Banks the session time, clears the reference so that otherMode skips it,
                        // and after 100 ms sends the training stop command.
                        Date newDate = new Date();
                        trainModeCountRunTime = trainModeCountRunTime + getTime(newDate, trainModeBeginTime);
                        trainFinalizer = null;
                        SystemClock.sleep(100);
                        write("EE67000200");
                    }
                };
                trainHandler = new Handler();
                trainHandler.postDelayed(trainFinalizer, trainModeLimit - trainModeCountRunTime);
            }
        }
        //12:00
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, smartEndTime);
        calendar.set(Calendar.MINUTE, smartEndTimeMin);
        calendar.set(Calendar.SECOND, 00);
        Date smartEndDate = calendar.getTime();
        Long betweenTimeLong = getTime(smartEndDate, date);
        //新建12点的定时器，触发训练模式
        if (System.currentTimeMillis() < calendar.getTimeInMillis() && betweenTimeLong <= trainModeLimit) {
            startTrainFinalizer = new Runnable() {
                @Override
                public void run() {
                    // Adds the time since trainModeBeginTime to the training total at noon, then
                    // sends the training start command.
                    Date newDate = new Date();
                    trainModeCountRunTime = trainModeCountRunTime + getTime(newDate, trainModeBeginTime);
                    SystemClock.sleep(100);
                    write("EE67000208");
                }
            };
            trainStartHandler = new Handler();
            trainStartHandler.postDelayed(startTrainFinalizer, betweenTimeLong);
        }

    }

    public void btnExperienceMode(View view) {
        changeMode(view, "EE6409");
    }

    public void btnCloseMode(View view) {
        changeMode(view, "EE67000100");
    }

    public void btnSleepMode(View view) {
        changeMode(view, "EE67000178");
    }

    /**
     * Converts the hex command to bytes and writes it first to the write characteristic and then
     * to the read characteristic. Each target missing a characteristic or GATT only gets a toast.
     */
    void write(String commond) {
        if (characteristic_write != null && bluetoothGatt != null) {
            characteristic_write.setValue(HexUtil.hex2byte(commond));
            bluetoothGatt.writeCharacteristic(characteristic_write);
        } else {
            Toast.makeText(this, "characteristic_write characteristic or bluetoothGatt error，bluetoothGatt： " + bluetoothGatt + "，characteristic_write " + characteristic_write, Toast.LENGTH_SHORT).show();
        }

        if (characteristic_read != null && bluetoothGatt != null) {
            characteristic_read.setValue(HexUtil.hex2byte(commond));
            bluetoothGatt.writeCharacteristic(characteristic_read);
        } else {
            Toast.makeText(this, "characteristic_jb characteristic or bluetoothGatt error，bluetoothGatt： ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false if the GATT or characteristic is missing, if local notification cannot be
     * switched, or if the characteristic lacks the standard Client Characteristic Configuration
     * descriptor (0x2902). Otherwise it returns true.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            return false;
        }
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null)
            return false;
        if (enable) {
            // When enabling, every descriptor on the characteristic, not just 0x2902, gets the
            // enable-notification value written to it.
            List<BluetoothGattDescriptor> mBluetoothGattDescriptorList = characteristic.getDescriptors();
            if (mBluetoothGattDescriptorList != null && mBluetoothGattDescriptorList.size() > 0) {
                for (BluetoothGattDescriptor bgd : mBluetoothGattDescriptorList) {
                    if (bgd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        bluetoothGatt.writeDescriptor(bgd);
                        Toast.makeText(this, "enableNotification 写入 0x01 指令" + bgd.getUuid().toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            Toast.makeText(this, " enableNotification 指令0x01 写入失败", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Connects through BleManager. The callbacks keep the button text, the device list and the
     * stored GATT objects in step with the link state, and they start the reconnect loop after a
     * disconnect the user did not ask for.
     */
    private void connect(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                closeBtnView();
                progressDialog.dismiss();
                btnConnect.setText("蓝牙未连接");
                btnConnect.setSelected(false);
                Toast.makeText(GlassesActivity.this, getString(R.string.connect_fail), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                btnConnect.setText("蓝牙已连接");
                btnConnect.setSelected(true);
                curBleDevice = bleDevice;
                // Looks up the fixed service, then its write and notify characteristics. If the
                // device lacks the service, getService returns null and the next line throws.
                bluetoothGattService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                characteristic_write = bluetoothGattService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                characteristic_read = bluetoothGattService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                bluetoothGatt = gatt;
                // Notification is also switched on directly in the local stack before BleManager
                // subscribes below.
                bluetoothGatt.setCharacteristicNotification(characteristic_read, true);
                progressDialog.dismiss();
                mDeviceAdapter.addDevice(bleDevice);
                mDeviceAdapter.notifyDataSetChanged();
                // Replays the remembered mode only on automatic reconnects; manual connections
                // from the list clear autoConnectFlag first.
                if (autoConnectFlag && modeCmd != null) {
                    write(modeCmd);
                    //设置button选中
                    reSelectedButton(modeCmd);
                }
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
                                        // Each notification is hex-encoded, and fixed character
                                        // offsets then select the fields: 6-10 is a 16-bit
                                        // distance, 10-18 and 18-26 are 32-bit values read as IEEE
                                        // float bits, and 26-30 is the raw power value.
                                        String formatHexString = HexUtil.formatHexString(data, false);

                                        if (formatHexString == null || "".equals(formatHexString)) {
                                            return;
                                        }
                                        // At least 30 hex characters (15 bytes) are needed for the
                                        // last substring; shorter packets are dropped before any
                                        // parsing.
                                        if (formatHexString.length() < 30) {
                                            return;
                                        }
                                        int distance = Integer.valueOf(formatHexString.substring(6, 10), 16);//距离
                                        // Parsed as long first because 8 hex digits can exceed
                                        // Integer.MAX_VALUE; the cast keeps the low 32 bits for
                                        // intBitsToFloat.
                                        long l_head_temperature = Long.parseLong(formatHexString.substring(10, 18), 16);
                                        Float head_temperature = Float.intBitsToFloat((int) l_head_temperature);//温度
                                        // Integer.valueOf throws NumberFormatException for 8-digit
                                        // hex above 7FFFFFFF, and that throw is outside the try
                                        // below.
                                        Float illuminance = Float.intBitsToFloat(Integer.valueOf(formatHexString.substring(18, 26), 16));//光照强度
                                        int power = Integer.valueOf(formatHexString.substring(26, 30), 16);//电量
                                        tv_power.setText("电量:" + getCurrentPower(power) + "%");
                                        Log.d("GlassesActivity", "距离：" + distance + ",温度：" + head_temperature + ",光强:" + illuminance + ",电量:" + power + " ,返回指令：" + HexUtil.formatHexString(data));
                                        try {
                                            String remaining_capacity = getCurrentPower(power);
                                            // Light intensity, type and light_enabled are passed
                                            // as null; the mode is whatever modeCmd last held.
                                            asyGetRangingRequest(distance + "", modeCmd, head_temperature + "", null, remaining_capacity, illuminance + "", null, null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
            }

            // Maps the raw power value to a percentage with straight lines between break points:
            // 3700 and above gives 100, then ranges down to 2800, and anything at or below that
            // gives 0. Example: 3650 gives 100 - 50*58/100 = 71, and 3500 gives 42 - 100*24/160 =
            // 27, using integer division.
            String getCurrentPower(Integer power) {
                String currentPower = "0";
                if (power >= 3700) {
                    currentPower = "100";
                } else if (power > 3600) {
                    currentPower = 100 - (3700 - power) * 58 / 100 + "";
                } else if (power > 3440) {
                    currentPower = 42 - (3600 - power) * 24 / 160 + "";
                } else if (power > 3140) {
                    currentPower = 18 - (3440 - power) * 12 / 300 + "";
                } else if (power > 2800) {
                    currentPower = 6 - (3140 - power) * 6 / 340 + "";
                }
                return currentPower;
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                progressDialog.dismiss();
                closeBtnView();
                mDeviceAdapter.removeDevice(bleDevice);
                mDeviceAdapter.notifyDataSetChanged();
                btnConnect.setSelected(false);
                btnConnect.setText("蓝牙未连接");
                if (isActiveDisConnected) {
                    Toast.makeText(GlassesActivity.this, getString(R.string.active_disconnected), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Toast.makeText(GlassesActivity.this, getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                    ObserverManager.getInstance().notifyObserver(bleDevice);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Retries every 2 seconds until the device reports connected or the
                        // activity is destroyed, turning on mode replay each time. Each pass
                        // starts a new connect to curBleDevice, so attempts can overlap.
                        while (!isDestroyed() && !BleManager.getInstance().isConnected(bleDevice)) {
                            autoConnectFlag = true;
                            SystemClock.sleep(2000);
                            connect(curBleDevice);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Returns ten sample names numbered 0 to 9.
     */
    protected ArrayList<String> initData() {
        ArrayList<String> ld = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            ld.add("小宝" + i);
        }

        return ld;
    }

    //------蓝牙弹出框--------

    /**
     * discription:去选中对应的模式按钮
     *
     * @param executedModeCmd 执行模式的cmd命令
     */
    void reSelectedButton(String executedModeCmd) {
        if ("EE640001".equals(executedModeCmd) || "EE6400".equals(executedModeCmd)) {//智能模式
            btnSmart.setSelected(true);
        } else if ("EE6401".equals(executedModeCmd)) {//防控模式
            btnProtect.setSelected(true);
        } else if ("EE6403".equals(executedModeCmd)) {//训练模式
            btnTraining.setSelected(true);
        } else if ("EE6409".equals(executedModeCmd)) {//体验模式
            btnExperience.setSelected(true);
        } else if ("EE6402".equals(executedModeCmd)) {//轻松模式
            btnRelax.setSelected(true);
        }
    }

    /**
     * Builds the device-list dialog with a new adapter each time. Because the scan and connect
     * callbacks use mDeviceAdapter, they update the list shown most recently. It then turns off
     * mode replay and starts the permission check, which leads to a scan.
     */
    private void showCustomizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View customizeDialogView = LayoutInflater.from(this)
                .inflate(R.layout.layout_ble_list_dialog, null);
        mDeviceAdapter = new DeviceAdapter(this);
        mDeviceAdapter.setOnDeviceClickListener(new DeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onConnect(BleDevice bleDevice) {
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().cancelScan();
                    connect(bleDevice);
                    ad.dismiss();
                    Hawk.put("glasses_mac", bleDevice.getMac());
                    btnConnect.setText("蓝牙已连接");
                    btnConnect.setSelected(true);
                }
            }

            @Override
            public void onDisConnect(final BleDevice bleDevice) {
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                    closeBtnView();
                }
            }

            @Override
            public void onDetail(BleDevice bleDevice) {
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    Intent intent = new Intent(GlassesActivity.this, OperationActivity.class);
                    intent.putExtra("key_data", bleDevice);
                    startActivity(intent);
                }
            }
        });
        ListView listView_device = customizeDialogView
                .findViewById(R.id.list_device);
        listView_device.setAdapter(mDeviceAdapter);
        TextView refresh = customizeDialogView
                .findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        TextView close = customizeDialogView
                .findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        builder.setView(customizeDialogView);
        ad = builder.show();
        autoConnectFlag = false;
        checkPermissions();
    }

    /**
     * For the "111" account it only marks the button. Otherwise a connected device leads to the
     * disconnect prompt, and no connection opens the device list.
     */
    public void btnConnect(View view) {
        if (Hawk.get("member_id") != "" && "111".equals(Hawk.get("member_id"))) {
            btnConnect.setSelected(true);
            Toast.makeText(this, "当前按钮已选中", Toast.LENGTH_SHORT).show();
            return;
        }
        if (BleManager.getInstance().isConnected(curBleDevice)) {
            showBleHandleDialog();
        } else {
            showCustomizeDialog();
        }
    }

    /**
     * Asks for confirmation before disconnecting. The connection is checked again on confirm,
     * because it may have dropped while the dialog was open.
     */
    private void showBleHandleDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("蓝牙操作");
        dialog.setMessage("确定要断开当前连接设备吗?");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (BleManager.getInstance().isConnected(curBleDevice)) {
                    BleManager.getInstance().disconnect(curBleDevice);
                    btnConnect.setText("蓝牙未连接");
                    btnConnect.setSelected(false);
                }
            }
        });
        dialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Turns Bluetooth on if it is off, then handles fine location. If it is already granted, the
     * GPS check or scan follows at once; if not, it is requested, and onRequestPermissionsResult
     * continues the flow.
     */
    private void checkPermissions() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };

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
            ActivityCompat.requestPermissions(this, deniedPermissions, GlassesActivity.REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * On API 23 and above a scan also needs GPS on. If it is off, a dialog offers settings, and
     * cancel closes the activity. If it is on, or on older versions, the scan rule is set and the
     * scan starts.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            // Only entries that were granted continue; denied ones are dropped without a message.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i]);
                }
            }
        }
    }

    /**
     * Reports whether the GPS provider is enabled; a missing LocationManager counts as off.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) this.getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from location settings, it scans only if GPS is now on; the result code is
        // ignored.
        switch (requestCode) {
            case REQUEST_CODE_OPEN_GPS:
                if (checkGPSIsOpen()) {
                    setScanRule();
                    startScan();
                }
                break;
        }
    }

    /**
     * Sets the scan filter: no service-UUID filter because str_uuid is null, the name "teaiyang",
     * no MAC, autoConnect on for connections, and a 10-second scan timeout.
     */
    private void setScanRule() {
        String[] uuids;
        String str_uuid = null;
        if (TextUtils.isEmpty(str_uuid)) {
            uuids = null;
        } else {
            uuids = str_uuid.split(",");
        }
        UUID[] serviceUuids = null;
        if (uuids != null && uuids.length > 0) {
            serviceUuids = new UUID[uuids.length];
            for (int i = 0; i < uuids.length; i++) {
                String name = uuids[i];
                String[] components = name.split("-");
                // An entry that does not split into five dash-separated parts leaves a null slot
                // instead of throwing.
                if (components.length != 5) {
                    serviceUuids[i] = null;
                } else {
                    serviceUuids[i] = UUID.fromString(uuids[i]);
                }
            }
        }

        String[] names;
        // A comma-separated list becomes several names; here there is only one.
        String str_name = "teaiyang";
        if (TextUtils.isEmpty(str_name)) {
            names = null;
        } else {
            names = str_name.split(",");
        }

        String mac = null;

        boolean isAutoConnect = true;

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)
                .setDeviceName(true, names)   // 广播了才是有效的。设备名称过滤
                .setDeviceMac(mac)                  // 设备mac过滤
                .setAutoConnect(isAutoConnect)      // 连接时的autoConnect参数
                .setScanTimeOut(10000)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Starts a scan with the rule set in setScanRule. The visible list is cleared at start, and
     * only devices named exactly "teaiyang" are added as results arrive.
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
                // The list is refreshed for every scan result, even ones not added.
                mDeviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

            }
        });
    }
}
