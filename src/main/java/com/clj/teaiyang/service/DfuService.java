/*
 * Subclasses the DFU library's base service, which carries out the firmware transfer, so that
 * progress notifications open FirmwareUpdateActivity and the library's logging is on.
 */
package com.clj.teaiyang.service;

import android.app.Activity;

import com.clj.teaiyang.FirmwareUpdateActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {

        return FirmwareUpdateActivity.class;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isDebug() {
        // Here return true if you want to enable logging.
        return true;
    }
}
