/*
 * Keeps one shared DfuUtil that starts, pauses, aborts and tears down a firmware update handled by
 * DfuService. startUpdate configures a DfuServiceInitiator for a device address and zip file,
 * starts the service, and keeps the returned controller in a field. pauseDevice, abortDevice and
 * dispose act through that controller, but only while DfuService shows up among the running
 * services. Progress arrives through a listener registered with setmDfuProgressListener, and
 * dispose has to be given the same listener instance to unregister it.
 */
package com.clj.teaiyang.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.clj.teaiyang.service.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuUtil {
    private DfuServiceInitiator starter;
    private DfuServiceController serviceController;
    private static  DfuUtil dfuUtils;
    /**
     * Uses double-checked locking, so only the first caller that finds the field null builds the
     * instance.
     */
    public static DfuUtil  getInstance(){
        if(dfuUtils == null){
            synchronized (DfuUtil.class) {
                if (dfuUtils == null) {
                    dfuUtils = new DfuUtil();
                }
            }
        }
        return dfuUtils;
    }
    public void setmDfuProgressListener(Context mContext, DfuProgressListener dfuProgressListener){
        DfuServiceListenerHelper.registerProgressListener(mContext,dfuProgressListener);
    }
    public void startUpdate(Context mContext,String deviceMac, String deviceName, String mDeviceZipFilePath) {
        // With no zip path nothing starts, and any controller from an earlier update stays in the
        // field.
        if (mDeviceZipFilePath == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
            // On Android 8.0 and later a notification needs a channel, so the channel is created
            // before the service posts its progress notification.
            DfuServiceInitiator.createDfuNotificationChannel(mContext);
        }
        // Keeps no bond and does not force DFU. Packet receipt notifications are turned off, so
        // the value 12 is configured but not in effect.
        starter = new DfuServiceInitiator(deviceMac).setDeviceName(deviceName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // start launches DfuService, and the controller it returns is the only handle the pause
        // and abort methods can use.
        serviceController = starter.setZip(mDeviceZipFilePath)
                .start(mContext,DfuService.class);
    }
    public void pauseDevice(Context mContext){
        if (isDfuServiceRunning(mContext))
            if(serviceController != null)
                serviceController.pause();
    }
    public void abortDevice(Context mContext){
        if (isDfuServiceRunning(mContext))
            if(serviceController != null )
                serviceController.abort();
    }
    private boolean isDfuServiceRunning(Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names against the services the platform reports as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void dispose(Context mContext, DfuProgressListener dfuProgressListener){
        DfuServiceListenerHelper.unregisterProgressListener(mContext, dfuProgressListener);
        if (isDfuServiceRunning(mContext)){
            if (serviceController != null) {
                // The transfer is aborted first and only then is the service stopped.
                serviceController.abort();
                mContext.stopService(new Intent(mContext, DfuService.class));
            }
        }
        // Clearing both fields means a later pause or abort does nothing until startUpdate is
        // called again.
        if (starter != null)
            starter = null;
        if (serviceController != null)
            serviceController = null;
    }

}
