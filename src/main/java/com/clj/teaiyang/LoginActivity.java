/*
 * Handles login by phone number and SMS code. getCode checks the number, locks the send control
 * with a 60-second countdown and requests a code. login checks both fields, shows a loading dialog
 * and calls the login API through Retrofit. On success, the reply's "data" object becomes a
 * LoginBean and is saved in Hawk under "userinfo", "member_id" and "user_id", then GlassesActivity
 * opens. LaunchActivity routes on the presence of "userinfo". The public methods take a View so
 * they can serve as click handlers.
 */
package com.clj.teaiyang;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.clj.teaiyang.retrofit.Retrofit_ay;
import com.clj.teaiyang.retrofit.TeAiYang_Api;
import com.clj.teaiyang.utils.HttpUtil;
import com.clj.teaiyang.utils.LoadingDialogUtils;
import com.clj.teaiyang.utils.ToastUtil;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity extends AppCompatActivity {

    private Button btn_login;
    private TextView txt_setting;
    private EditText et_phone, et_code;
    private TextView txt_code_tip;
    private String code;
    /**
     * Created fresh for each login attempt; both Retrofit callbacks close it before handling the
     * result.
     */
    private Dialog loadingDialog;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        et_phone = findViewById(R.id.et_phone);
        et_code = findViewById(R.id.et_code);
        // The send-code control; countdowntime writes the remaining seconds into it and blocks
        // clicks while counting.
        txt_code_tip = findViewById(R.id.bt_getcode);

    }

    public void btnRegister(View v){
        startActivity(new Intent(LoginActivity.this,RegisterActivity.class));
    }
    /**
     * 登录
     */
    public void login(View v) {
        // The checks run in order (empty phone, phone format, empty code), and each stops at its
        // first failure with a toast.
        if (et_phone.getText().toString().isEmpty()) {
            ToastUtil.showCenter("请输入手机号");
            return;
        }
        if (!ToastUtil.CheckMobilePhoneNum(et_phone.getText().toString())) {
            ToastUtil.showCenter("请输入正确的手机号");
            return;
        }
        if (et_code.getText().toString().isEmpty()) {
            ToastUtil.showCenter("请输入手机验证码");
            return;
        }

        loadingDialog = LoadingDialogUtils.createLoadingDialog(LoginActivity.this, "正在登录");
        Retrofit r = Retrofit_ay.getInstance().getRetrofitBo_ke();
        // The default call sends phone and code to getlogin. For one hard-coded number, the call
        // is replaced by the password endpoint, with the code field used as the password.
        Call<ResponseBody> call = r.create(TeAiYang_Api.class).getlogin(et_phone.getText().toString(), et_code.getText().toString());
        // 此账号用密码登录
        if("13800000000".equals(et_phone.getText().toString())){
            call = r.create(TeAiYang_Api.class).getloginByPassword(et_phone.getText().toString(), et_code.getText().toString());

        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(loadingDialog!=null)LoadingDialogUtils.closeDialog(loadingDialog);
                if (response.isSuccessful()) {
                    try {
                        // The body is decoded with the platform default charset. A missing "msg"
                        // or "data" key throws here and ends in the catch toast, and so does any
                        // Gson failure.
                        String res = new String(response.body().bytes());
                        JSONObject jsonObject = new JSONObject(res);
                        String msg = jsonObject.getString("msg");
                        jsonObject = jsonObject.getJSONObject("data");
                        Log.e("返回值信息==",jsonObject.toString());
                        Gson gson=new Gson();
                        LoginBean loginBean= gson.fromJson(jsonObject.toString(), LoginBean.class);
                        // member_id and user_id both receive the same bean id.
                        Hawk.put("userinfo",loginBean);
                        Hawk.put("member_id",loginBean.getId());
                        Hawk.put("user_id", loginBean.getId());
                        startActivity(new Intent(LoginActivity.this, GlassesActivity.class));
                        // Finishing removes the login screen from the back stack.
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showCenter("登录失败，请检测账号密码");
                    }
                } else {
                    // A non-2xx reply shows the same message used for code-sending failures.
                    ToastUtil.showCenter("发送失败");

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(loadingDialog!=null)LoadingDialogUtils.closeDialog(loadingDialog);
                ToastUtil.showCenter("登录失败");
            }
        });
    }
    /**
     * 倒计时
     */
    public void countdowntime(final TextView textView, int total, final String finishTitle){
        // Lasts total seconds with a tick every 100 ms, and the text shows whole seconds rounded
        // down. With total 60, a tick at 59,950 ms left shows "59". Clicks are re-disabled on each
        // tick and restored on finish together with finishTitle.
        mCountDownTimer=new CountDownTimer(total * 1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                textView.setText(millisUntilFinished/1000 + "");
                textView.setClickable(false);
            }
            @Override
            public void onFinish() {
                textView.setClickable(true);
                textView.setText(finishTitle);
            }
        };
        mCountDownTimer.start();
    }

    /**
     * 发送验证码API
     */
    public void getCode(View v) {
        if(et_phone.getText().toString().isEmpty()){
            ToastUtil.showCenter("请输入手机号");
            return;
        }
        if (!ToastUtil.CheckMobilePhoneNum(et_phone.getText().toString())) {
            ToastUtil.showCenter("请输入正确的手机号");
            return;
        }
        // The countdown starts before the request, so a failed send still locks the control for
        // the full 60 seconds.
        countdowntime(txt_code_tip, 60, "发送验证码");

        Retrofit r = Retrofit_ay.getInstance().getRetrofitBo_ke();
        r.create(TeAiYang_Api.class).getCode(et_phone.getText().toString()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String res = new String(response.body().bytes());
                        JSONObject jsonObject = new JSONObject(res);
                        int status =  jsonObject.getInt("status");
                        Log.e("验证码返回", "status=" + status);
                        // Only when "status" equals HttpUtil.REQUEST_SUCCEED_CODE is
                        // "data.content" read into code; any other status, parse error or
                        // transport failure only shows a toast.
                        if (status==HttpUtil.REQUEST_SUCCEED_CODE){
                            ToastUtil.showCenter("发送成功");
                            jsonObject =  jsonObject.getJSONObject("data");
                            code= jsonObject.getString("content");
                        }else {
                            ToastUtil.showCenter("发送失败");

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showCenter("发送失败");
                    }
                } else {
                    ToastUtil.showCenter("发送失败");

                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ToastUtil.showCenter("发送失败");
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating the text view after the activity is gone.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
    }
}
