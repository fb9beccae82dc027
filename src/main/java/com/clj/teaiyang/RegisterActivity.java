/*
 * Registers a user by phone number and SMS code. getcode checks the number, starts a countdown on
 * the code button and asks the server to send a code. btnRegiter checks the number, the code and
 * the agreement box, then submits them. On success it stores the returned user data in Hawk under
 * keys that other screens read, such as user_id, which PersonInfoActivity checks. It then opens
 * GlassesActivity or PersonInfoActivity depending on the "perfect" flag.
 */
package com.clj.teaiyang;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.clj.teaiyang.retrofit.Retrofit_ay;
import com.clj.teaiyang.retrofit.TeAiYang_Api;
import com.clj.teaiyang.utils.HttpUtil;
import com.clj.teaiyang.utils.ToastUtil;
import com.orhanobut.hawk.Hawk;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {
    private EditText et_phone,et_code;
    private TextView tv_code,tv_agreement;
    private CheckBox ck_agreement;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    public void goBack(View v){
        finish();
    }
    private void initView() {
        et_phone =findViewById(R.id.et_phone);
        et_code =findViewById(R.id.et_code);
        tv_code =findViewById(R.id.get_code);
        tv_agreement =findViewById(R.id.tv_agreement);
        ck_agreement =findViewById(R.id.ck_zhuce);
    }


    /**
     * 查看协议
     */
    public void showAgreement(View v){
        // The url and title extras tell WebViewActivity which page to load and what heading to
        // show.
        Intent intent = new Intent(this,WebViewActivity.class);
        intent.putExtra("url","http://wap.vendor.example/person-protocol.html");
        intent.putExtra("title","用户协议");
        startActivity(intent);
    }

    public void getcode(View v){
        // The empty check runs first, so an empty field gets its own message rather than the
        // format error.
        if (et_phone.getText().toString().isEmpty()) {
            ToastUtil.showCenter("请输入手机号");
            return;
        } else if (!ToastUtil.CheckMobilePhoneNum(et_phone.getText().toString())) {
            ToastUtil.showCenter("请输入正确的手机号");
            return;
        }
        // The countdown starts before the request is sent, so it runs whether or not sending
        // succeeds.
        ToastUtil.countdowntime(tv_code,60,"发送验证码");
        Retrofit_ay.getInstance().getRetrofitBo_ke().create(TeAiYang_Api.class).getCode(et_phone.getText().toString()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    try {
                        // new String(byte[]) decodes with the platform default charset. bytes()
                        // consumes the body, so it can be read only once.
                        String result =new String(response.body().bytes());
                        Log.e("获取验证码返回", "onResponse:====== "+result);
                        JSONObject jsonObject =new JSONObject(result);
                        // The "status" field in the body is separate from the HTTP status. If it
                        // is missing, getInt throws and the catch below shows the failure.
                        int status =jsonObject.getInt("status");
                        if(status==HttpUtil.REQUEST_SUCCEED_CODE) {
                            ToastUtil.showCenter("发送成功");
                            JSONObject data =jsonObject.getJSONObject("data");
                        }else {
                            ToastUtil.showCenter("发送失败请稍后重试");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showCenter("发送失败请稍后重试");
                    }
                }else {
                    // Reached for an HTTP error status, as distinct from a non-success "status"
                    // inside a 2xx body.
                    ToastUtil.showCenter("发送失败,请稍后再试");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called when no HTTP answer arrives at all, for example because the network is
                // unreachable.
                ToastUtil.showCenter("发送失败+3");
            }
        });
    }

    public void btnRegiter(View v) {

        // Checks run in a fixed order: empty phone, phone format, empty code, agreement box. Only
        // the first failure shows a toast.
        if (et_phone.getText().toString().isEmpty()) {
            ToastUtil.showCenter("请输入手机号");
            return;
        } else if (!ToastUtil.CheckMobilePhoneNum(et_phone.getText().toString())) {
            ToastUtil.showCenter("请输入正确的手机号");
            return;
        }
        if (et_code.getText().toString().isEmpty()) {
            ToastUtil.showCenter("请输入验证码");
            return;
        }
        if(!ck_agreement.isChecked()){
            ToastUtil.showCenter("请阅读并勾选协议");
            return;
        }
        Retrofit_ay.getInstance().getRetrofitBo_ke().create(TeAiYang_Api.class).zhuce("",et_phone.getText().toString(),et_code.getText().toString()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    try {
                        String result =new String(response.body().bytes());
                        JSONObject jsonObject =new JSONObject(result);
                        int status =jsonObject.getInt("status");
                        if(status==HttpUtil.REQUEST_SUCCEED_CODE) {
                            String msg =jsonObject.getString("msg");
                            JSONObject data = jsonObject.getJSONObject("data");
                            // Hawk keeps these values across launches. member_id and user_id both
                            // hold the same id, because other screens read it under either key.
                            Hawk.put("userinfo", data);
                            Hawk.put("member_id", data.getString("id"));
                            Hawk.put("user_id", data.getString("id"));
                            Hawk.put("isImproveInfomation",data.get("perfect"));
                            // equals matches only the string "1". If "perfect" arrives as the
                            // number 1, the test fails and the user is sent to PersonInfoActivity.
                            if(data!=null&&"1".equals(data.get("perfect"))){
                                Intent intent = new Intent(RegisterActivity.this,GlassesActivity.class);
                                // RegisterActivity is not finished, so it stays under the next
                                // screen on the back stack.
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(RegisterActivity.this,PersonInfoActivity.class);
                                startActivity(intent);
                            }

                        }else {
                            ToastUtil.showCenter(jsonObject.getString("msg"));
                        }
                    } catch (Exception e) {
                        // A parse error here is only printed; the user sees no toast.
                        e.printStackTrace();
                    }
                }else {
                    ToastUtil.showCenter("注册失败，稍后重试");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
