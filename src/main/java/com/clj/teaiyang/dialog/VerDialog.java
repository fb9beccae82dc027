/*
 * Non-cancelable dialog for an app update. It shows a title, an optional version line and a
 * confirm button whose taps call the SureSelectCallback. The owner drives the download display by
 * calling startProgress, then setProgressBarValue as progress arrives, and retryStart on failure,
 * which brings the button back so the callback can fire again. The view fields are assigned in
 * onCreate, which runs when the dialog is first shown, so these three methods must be called after
 * show().
 */
package com.clj.teaiyang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clj.teaiyang.R;

/**
 * 升级对话框：标题、版本号、下载进度，下载失败后可重试
 */
public class VerDialog extends Dialog {
    private final String title;
    private final String version;
    private SureSelectCallback sureSelectCallback;
    private ProgressBar progress_bar;
    private Button btn_sure;

    public interface SureSelectCallback {
        void selectSure();
    }

    public VerDialog(Context context, String title) {
        this(context, title, null);
    }

    public VerDialog(Context context, String title, String version) {
        super(context);
        this.title = title;
        this.version = version;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ver);
        setCancelable(false);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        TextView tv_version = findViewById(R.id.tv_version);
        // A null version, as from the two-argument constructor, hides the version line entirely.
        if (version == null) {
            tv_version.setVisibility(View.GONE);
        } else {
            tv_version.setText("最新版本:" + version);
        }
        progress_bar = findViewById(R.id.progress_bar);
        btn_sure = findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(v -> {
            if (sureSelectCallback != null) {
                sureSelectCallback.selectSure();
            }
        });
    }

    public void setSureSelectCallback(SureSelectCallback callback) {
        this.sureSelectCallback = callback;
    }

    /**
     * 开始下载，显示进度条
     */
    public void startProgress() {
        btn_sure.setVisibility(View.GONE);
        // Reset to 0 so that a retry does not start from the value the failed attempt reached.
        progress_bar.setProgress(0);
        progress_bar.setVisibility(View.VISIBLE);
    }

    public void setProgressBarValue(int value) {
        progress_bar.setProgress(value);
    }

    /**
     * 下载失败，可重新下载
     */
    public void retryStart() {
        progress_bar.setVisibility(View.GONE);
        btn_sure.setText("重试");
        btn_sure.setVisibility(View.VISIBLE);
    }
}
