/*
 * Runs the app's start-up flow: a privacy-consent dialog that cannot be cancelled, then a server
 * version check, then an optional APK update or a jump to the next screen. Declining finishes the
 * activity. Agreeing calls getVersion, whose callback either opens a VerDialog or calls
 * gotoMainActivity. gotoMainActivity picks LoginActivity or GlassesActivity depending on whether
 * Hawk holds "userinfo", the key LoginActivity writes. On the update path, downloadLoadApk's
 * callbacks drive the dialog's progress, then hand the saved file to the system installer. On
 * Android 8+ this may pass through the unknown-sources settings page, with onActivityResult
 * resuming from the loadFile field.
 */
package com.clj.teaiyang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.clj.teaiyang.dialog.VerDialog;
import com.clj.teaiyang.utils.HttpUtil;
import com.clj.teaiyang.utils.SystemUtil;
import com.clj.teaiyang.utils.ToastUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity {

    private OkHttpClient mOkHttpClient;
    /**
     * Container that the consent "agree" handler hides before the version check starts.
     */
    private LinearLayout info;
    //update
    private String appUrl = "";
    /**
     * Set together with appUrl by getVersion from the server reply; showUpdataDialog and
     * downLoadApk read them later, so they only hold real values on the update path.
     */
    private String verName = "";
    /**
     * Created in showUpdataDialog; the download callbacks call into it, which works because the
     * download can only be started from this dialog's confirm callback.
     */
    private VerDialog dialog;
    /**
     * Held as a field so onActivityResult can still install the file after the user returns from
     * the unknown-sources settings page.
     */
    private File loadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launth);
        info = findViewById(R.id.ll_info);
        startDialog();
    }

    /**
     * Shows the dialog first, then sets custom content on its window, because the window's content
     * is filled in when show() runs. setCancelable(false) blocks the back key and outside taps, so
     * only the two text buttons can close it. The span over characters 66 to 72 (end exclusive)
     * opens WebViewActivity with "url" and "title" extras. Its updateDrawState keeps the default
     * link styling from super but removes the underline.
     */
    private void startDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCancelable(false);

        Window window = alertDialog.getWindow();
        // Every view lookup and listener below depends on the window, so all of them sit inside
        // this check.
        if (window != null) {
            window.setContentView(R.layout.activity_launth);
            window.setGravity(Gravity.CENTER);
            TextView tv_content = window.findViewById(R.id.tv_content);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            TextView tv_agree = window.findViewById(R.id.tv_agree);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》内的所有条款，尤其是:\n 1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n 2. 约定我们的限制责任、免责条款;\n 3.其他以颜色或加粗进行标识的重要条款。\n如您对以上协议有任何疑问，可通过人工客服与我们联系。您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!");
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent mIntent = new Intent(getApplication(), WebViewActivity.class);
                    mIntent.putExtra("url", "http://www.vendor.example/person-protocol.html");
                    mIntent.putExtra("title", "隐私政策");
                    startActivity(mIntent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, 66, 72, 0);

            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {

                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, 66, 72, 0);

            // Without LinkMovementMethod, taps on the text never reach the ClickableSpan's
            // onClick.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            // SPANNABLE buffer type keeps the spans attached when the builder is set as the text.
            tv_content.setText(builder, TextView.BufferType.SPANNABLE);

            // Declining closes the dialog and finishes this activity without any version check or
            // navigation.
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   alertDialog.dismiss();
                   finish();
                }
            });

            // getVersion is asynchronous, so the dialog is cancelled right away and the reply is
            // handled later in its callback.
            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info.setVisibility(View.GONE);
                    getVersion();
                    alertDialog.cancel();
                }
            });

        }
    }

    /**
     * Sends type=app-upgrade to system/getLatestVersion and compares the reply's "id" with
     * SystemUtil.getVerCode(). For example, id 12 against installed code 10 shows the update
     * dialog, while id 10 or 9 goes straight on. A non-success code or any JSON parse error also
     * goes straight on, so a broken check never blocks start-up.
     */
    private void getVersion() {
        Map<String, String> param = new HashMap<>();
        param.put("type", "app-upgrade");
        //获取版本号
        HttpUtil.getInstance().GET("system/getLatestVersion", param, (code, msg, data) -> {
            if (code == HttpUtil.REQUEST_SUCCEED_CODE) {
                try {
                    // The reply must carry "id", "url" and "version". If one is missing, parsing
                    // throws before the comparison, though fields read earlier may already be
                    // stored.
                    JSONObject object = new JSONObject(data.toString());
                    int versionCode = object.getInt("id");
                    appUrl = object.getString("url");
                    verName = object.getString("version");
                    if (versionCode > SystemUtil.getVerCode()) {
                        showUpdataDialog();
                    } else {
                        gotoMainActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    gotoMainActivity();
                }
            } else {
                gotoMainActivity();
            }
        });

    }

    /**
     * Only the confirm callback is wired here; this path does not call gotoMainActivity, so the
     * app stays on this screen while updating.
     */
    private void showUpdataDialog() {
        dialog = new VerDialog(this, "版本升级", verName);
        dialog.setSureSelectCallback(() -> {
            downLoadApk();
        });
        dialog.show();
    }

    private void downLoadApk() {
        // tag(this) ties the request to this activity so OkGo can cancel it by tag. The file is
        // written as installApp.apk under the app-specific external "download" directory.
        OkGo.<File>get(appUrl)
                .tag(this)
                .execute(new FileCallback(getExternalFilesDir("/download/").getPath(), "installApp.apk") {
                    @Override
                    public void onStart(Request<File, ? extends Request> request) {
                        super.onStart(request);
                        // Switches the version dialog into its progress display when the transfer
                        // begins.
                        dialog.startProgress();
                    }

                    @Override
                    public void onError(Response<File> response) {
                        super.onError(response);
                        ToastUtil.showCenter("下载失败");
                        // After the failure toast, the dialog is put back into a state where the
                        // user can start again.
                        dialog.retryStart();
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                        // fraction runs from 0 to 1 and the cast truncates, so 0.437 gives 43.
                        int value = (int) (progress.fraction * 100);
                        dialog.setProgressBarValue(value);
                    }

                    @Override
                    public void onSuccess(Response<File> response) {
                        //下载完成进行相关逻辑操作
                        loadFile = response.body();
                        // From Android 8 (API 26), installing needs this app's per-app
                        // unknown-sources permission. Without it, the settings page for this
                        // package opens with request code 1000, and onActivityResult picks up from
                        // there. Older versions install directly.
                        boolean hasInstallPermission;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                            if (!hasInstallPermission) {
                                Uri uri = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                                startActivityForResult(intent, 1000);
                            } else {
                                installApk(LaunchActivity.this, loadFile.getPath());
                            }
                        } else {
                            installApk(LaunchActivity.this, loadFile.getPath());
                        }

                    }
                });
    }

    /**
     * Runs the choice on a new thread. A missing "userinfo" key in Hawk means no saved login, so
     * LoginActivity opens; otherwise GlassesActivity opens. This activity is finished so back does
     * not return to it. Exceptions are only printed.
     */
    private void gotoMainActivity() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(getApplicationContext(), GlassesActivity.class);
                    Intent intent1 = new Intent(getApplicationContext(), LoginActivity.class);
                    if (!Hawk.contains("userinfo")) {
                        startActivity(intent1);
                    } else {
                        startActivity(intent);
                    }
                    LaunchActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //安装下载的apk，7.0及以上通过FileProvider提供文件
    public void installApk(Context context, String downloadApkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        File file = new File(downloadApkPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, context.getPackageName() + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从未知来源设置页返回时结果总是取消，所以重新查询安装权限
        if (requestCode == 1000 && getPackageManager().canRequestPackageInstalls()) {
            // Code 1000 matches the request in downLoadApk; if the permission is still missing,
            // nothing happens and the user stays on the update dialog.
            installApk(LaunchActivity.this, loadFile.getPath());
        }
    }
}
