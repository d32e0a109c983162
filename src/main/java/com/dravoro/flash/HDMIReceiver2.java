/*
 * Tracks whether an external display is present and tells its Callback when that changes, without
 * switching any hardware. Two sources feed one state: the HDMI plugged broadcast's state extra
 * and, through the display listener, whether more than one display exists. Every source event ends
 * in onDisplayChanged2. It reports only while resumed and mbNeedDisableHDMI is set, and only when
 * the combined state differs from the last one reported. StartHDMI must run before doResume, and
 * StopHDMI clears the fields that onDisplayChanged2 reads.
 */
package com.dravoro.flash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.view.Display;

final class HDMIReceiver2 {
    public static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";
    private boolean mbNeedDisableHDMI  = false;
    /**
     * Starts paused, so nothing is reported until the first doResume.
     */
    private boolean mbPause = true;
    /**
     * Last state reported; because it starts false, the first report after resume happens only if
     * a display is already present.
     */
    private boolean mbLastState = false;
    private DisplayManager dm = null;
    private _HDMIReceiver       mHDMIReceiver;
    private _DisplayListener    mDisplayListener;
    private Callback receiver;
    HDMIReceiver2(Callback callback) {
    	receiver = callback;
    }
    
    public void StartHDMI(Context context) {
        IntentFilter filterHDMIOnline = new IntentFilter(ACTION_HDMI_PLUGGED);
        mHDMIReceiver = new _HDMIReceiver();
        context.registerReceiver(mHDMIReceiver, filterHDMIOnline);

        dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        mDisplayListener = new _DisplayListener();
        mDisplayListener.init();
        if (dm != null) {
            // A null handler delivers display callbacks on the looper of the thread that calls
            // StartHDMI.
            dm.registerDisplayListener(mDisplayListener, null /* handler */);
        }
    }

    public void StopHDMI(Context context) {
    	context.unregisterReceiver(mHDMIReceiver);
    	dm.unregisterDisplayListener(mDisplayListener);
        mHDMIReceiver = null;
        mDisplayListener = null;
        dm = null;
    }
    
    
	/**
	 * Re-checks at once, so a display connected while paused is reported on resume, once.
	 */
	public void doResume() {
		mbPause = false;
		onDisplayChanged2();
    }

    public void doPause() {
    	mbPause = true;
    }

    private void onDisplayChanged2() {
        if (!mbPause && receiver != null && mbNeedDisableHDMI) {

			// 自己判断是否存在HDMI(包括WifiDirect)设备
			boolean bState = mHDMIReceiver.bHDMILink || mDisplayListener.bWifiLink;

        	// Repeated events with the same combined state, e.g. a display change while HDMI stays
        	// plugged, are not reported again.
        	if (mbLastState == bState) {
                return;
            }
            mbLastState = bState;

            if (bState) {
                receiver.onHDMILink();
            } else {
                receiver.onHDMIUnLink();
            }
        }
    }
	
    
    private class _HDMIReceiver extends BroadcastReceiver {
        boolean bHDMILink = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (intent.getAction().equals(ACTION_HDMI_PLUGGED)) {
                bHDMILink = intent.getBooleanExtra("state", false);
                onDisplayChanged2();
            }
        }
    }

    private class _DisplayListener implements DisplayManager.DisplayListener {
        public boolean onResumeWifiDirect() {
            boolean ret = false;
            if (dm != null) {
                Display[] ds = dm.getDisplays();
                // The built-in display counts as one, so any second display counts as linked.
                if (ds != null && 1 < ds.length) {
                    ret = true;
                }
            }
            return ret;
        }
        
        boolean bWifiLink = false;
        public void init() {
            // Reads the starting display count; its onDisplayChanged2 call reports nothing because
            // the receiver is still paused at that point.
            bWifiLink = onResumeWifiDirect();
            onDisplayChanged2();
        }
        
        @Override
        public void onDisplayAdded(int displayId) {
            bWifiLink = onResumeWifiDirect();
            onDisplayChanged2();
        }

        @Override
        public void onDisplayChanged(int displayId) {
            bWifiLink = onResumeWifiDirect();
            onDisplayChanged2();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            bWifiLink = onResumeWifiDirect();
            onDisplayChanged2();
        }
    }

    public void setMbNeedDisableHDMI(boolean mbNeedDisableHDMI) {
        this.mbNeedDisableHDMI = mbNeedDisableHDMI;
    }

    public interface Callback {
    	void onHDMILink();
    	void onHDMIUnLink();
    }
}
