/*
 * Switches HDMI display and audio off while mbNeedDisableHDMI is set, and back on afterwards. It
 * is driven by the HDMI online and offline broadcasts and by the host's resume and pause.
 * mbDisableHDMIBySelf records that this class did the switching off, so only that case is switched
 * back on. Each switch-off is reported through Callback.onHDMILink, and a broadcast-driven
 * switch-on through onHDMIUnLink.
 */
package com.dravoro.flash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dravoro.hardware.BestaHDMI;

final class HDMIReceiver {
    private boolean mbNeedDisableHDMI  = false;
    private boolean mbDisableHDMIBySelf = false;
    private IncomingHDMIOnLineReceiver mHDMIOnLineReceiver;
    private IncomingHDMIOffLineReceiver mHDMIOffLineReceiver;
    private Callback receiver;
    HDMIReceiver(Callback callback) {
    	receiver = callback;
    }
    
    public void StartHDMI(Context context) {
        IntentFilter filterHDMIOnline = new IntentFilter("android.intent.action.HDMI_ONLINE");
        mHDMIOnLineReceiver = new IncomingHDMIOnLineReceiver();
        context.registerReceiver(mHDMIOnLineReceiver, filterHDMIOnline);

        IntentFilter filterHDMIOffline = new IntentFilter("android.intent.action.HDMI_OFFLINE");
        mHDMIOffLineReceiver = new IncomingHDMIOffLineReceiver();
        context.registerReceiver(mHDMIOffLineReceiver, filterHDMIOffline);
    }

    /**
     * Unregisters both receivers, so StartHDMI must have run on the same context first.
     */
    public void StopHDMI(Context context) {
    	context.unregisterReceiver(mHDMIOffLineReceiver);
        context.unregisterReceiver(mHDMIOnLineReceiver);
    }
    
    private void enable() {
        BestaHDMI.enableAudio();
        BestaHDMI.enableDisplay();
    }

    private void disable() {
        BestaHDMI.disableDisplay();
        BestaHDMI.disableAudio();
    }
    
	/**
	 * On resume, a cable that is already plugged in is handled like an online broadcast; with no
	 * cable, nothing changes.
	 */
	public void doResume() {
        if (mbNeedDisableHDMI) {
            if (BestaHDMI.getCableStatus()) {
                disable();
                receiver.onHDMILink();
                mbDisableHDMIBySelf = true;
            }
        }
    }

    /**
     * On pause, HDMI is switched back on only if this class switched it off, so it is not left off
     * while away.
     */
    public void doPause() {
        if (mbDisableHDMIBySelf) {
            enable();
            mbDisableHDMIBySelf = false;
        }
    }

    
    public class IncomingHDMIOnLineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored unless switching is needed. The flag is set so that the offline broadcast or
            // doPause knows to switch back on.
            if (mbNeedDisableHDMI) {
                mbDisableHDMIBySelf = true;
                disable();
                receiver.onHDMILink();
            }
        }
    }

    private class IncomingHDMIOffLineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on a switch-off made here; an offline event without one is ignored.
            if (mbDisableHDMIBySelf) {
                mbDisableHDMIBySelf = false;
                enable();
                receiver.onHDMIUnLink();
            }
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
