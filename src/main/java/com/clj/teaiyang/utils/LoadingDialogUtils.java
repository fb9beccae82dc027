/*
 * Shows and hides a blocking progress dialog. createLoadingDialog builds it from the loading
 * layout with the given message, makes it non-cancelable and shows it at once. The caller keeps
 * the returned dialog to pass to closeDialog, which ignores null or already hidden dialogs.
 */
package com.clj.teaiyang.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.clj.teaiyang.R;

public class LoadingDialogUtils {
    /**
     * 显示加载中的对话框
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tv_loading = view.findViewById(R.id.tv_loading);
        tv_loading.setText(msg);
        Dialog loadingDialog = new Dialog(context);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(view);
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * 关闭对话框
     */
    public static void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
