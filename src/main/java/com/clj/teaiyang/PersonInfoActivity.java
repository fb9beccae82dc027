/*
 * Form for completing a user's profile, holding sixteen text fields for contact data and eye
 * measurements. On create it checks Hawk for a stored user_id and opens LoginActivity if there is
 * none. On submit, btnAdd puts the id and every field into the query string of one asynchronous
 * GET to member/PerfectUserInfo. A JSON answer whose status equals HttpUtil.REQUEST_SUCCEED_CODE
 * shows a success toast and closes the screen. Any other answer leaves the form open so the user
 * can retry.
 */
package com.clj.teaiyang;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.clj.teaiyang.utils.HttpUtil;
import com.clj.teaiyang.utils.ToastUtil;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends AppCompatActivity {

    private EditText et_name,
            et_age, et_guardian_mobile, et_first_mobile, et_left_eye, et_right_eye,
            et_eye_od, et_eye_os,
            et_naked_eye_od, et_naked_eye_os,
            et_ety_tongju, et_check_eye,
            et_left_eye_dc, et_left_eye_ds, et_right_eye_dc, et_right_eye_ds;
    private JSONObject member;
    private String userId;
    /**
     * Sent as the imgUrl parameter. Nothing in this class assigns it, so the request always
     * carries "imgUrl=" with an empty value.
     */
    private String imaUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        initView();
        initData();

    }

    private void initView() {
        // Each id must exist in activity_person_info. A missing one leaves its field null, and
        // btnAdd would then throw when it reads the text.
        et_name = findViewById(R.id.et_name);
        et_age = findViewById(R.id.et_age);
        et_guardian_mobile = findViewById(R.id.et_guardian_mobile);
        et_first_mobile = findViewById(R.id.et_first_mobile);
        et_left_eye = findViewById(R.id.et_left_eye);
        et_right_eye = findViewById(R.id.et_right_eye);
        et_eye_od = findViewById(R.id.et_eye_od);
        et_eye_os = findViewById(R.id.et_eye_os);
        et_naked_eye_od = findViewById(R.id.et_naked_eye_od);
        et_naked_eye_os = findViewById(R.id.et_naked_eye_os);
        et_ety_tongju = findViewById(R.id.et_ety_tongju);
        et_check_eye = findViewById(R.id.et_check_eye);
        et_left_eye_dc = findViewById(R.id.et_left_eye_dc);
        et_left_eye_ds = findViewById(R.id.et_left_eye_ds);
        et_right_eye_dc = findViewById(R.id.et_right_eye_dc);
        et_right_eye_ds = findViewById(R.id.et_right_eye_ds);
    }

    private void initData() {
        // If no user_id is stored, login opens on top, and this screen is not finished. btnAdd reads
        // user_id when it submits.
        if (!Hawk.contains("user_id")) {
            startActivity(new Intent(this, LoginActivity.class));
        }

    }

    /**
     * 提交
     */
    public void btnAdd(View v) {
        // Each value is appended exactly as typed. A field left empty is still sent as an empty
        // value, for example "age=&". The id is read again: a login may have stored it since
        // onCreate.
        userId = Hawk.get("user_id");
        // Parameters go out in a fixed order, ending with imgUrl. The server reads them by name,
        // so renaming a key here changes what gets saved.
        HttpUtil.asyGetRequest(HttpUtil.BASE_URL + "member/PerfectUserInfo?id=" + userId + "&" +
                "name=" + et_name.getText().toString() + "&" +
                "urgentTelephone=" + et_guardian_mobile.getText().toString() + "&" +
                "myTelephone=" + et_first_mobile.getText().toString() + "&" +
                "age=" + et_age.getText().toString() + "&" +
                "CornealLeft=" + et_left_eye.getText().toString() + "&" +
                "CornealRight=" + et_right_eye.getText().toString() + "&" +
                "axisOd=" + et_eye_od.getText().toString() + "&" +
                "axisOs=" + et_eye_os.getText().toString() + "&" +
                "nakedOd=" + et_naked_eye_od.getText().toString() + "&" +
                "nakedOs=" + et_naked_eye_os.getText().toString() + "&" +
                "astiPup=" + et_ety_tongju.getText().toString() + "&" +
                "correctOs=" + et_check_eye.getText().toString() + "&" +
                "degreesLeftDc=" + et_left_eye_dc.getText().toString() + "&" +
                "degreesLeftDs=" + et_left_eye_ds.getText().toString() + "&" +
                "degreesRightDc=" + et_right_eye_dc.getText().toString() + "&" +
                "degreesRightDs=" + et_right_eye_ds.getText().toString() + "&" +
                "imgUrl=" + imaUrl,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged. No toast appears and the form stays
                        // open.
                        Log.e("TAG", "onFailure ===> " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response res) throws IOException {
                        // string() consumes the body, so it can be read only once. Only an answer
                        // with status 200 counts as saved; else its msg shows and the screen stays.
                        String result = res.body().string();
                        Log.e("TAG", "onResponse ===> " + result);
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getInt("status") != HttpUtil.REQUEST_SUCCEED_CODE) {
                                ToastUtil.showCenter(object.getString("msg"));
                                return;
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or lacks "status" or "msg", ends up here.
                            ToastUtil.showCenter("保存失败");
                            return;
                        }
                        ToastUtil.showCenter("保存成功");
                        // Closing returns to the screen below, for example RegisterActivity after
                        // a new registration.
                        finish();
                    }
                });

    }
}
