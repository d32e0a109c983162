// Stand-in for the device's HDMI hardware switch: display and audio output are kept in fields,
// and no cable is ever plugged in.
package com.dravoro.hardware;

public final class BestaHDMI {
	private static boolean displayEnabled = true;
	private static boolean audioEnabled = true;

	public static void enableDisplay() {
		displayEnabled = true;
	}

	public static void disableDisplay() {
		displayEnabled = false;
	}

	public static void enableAudio() {
		audioEnabled = true;
	}

	public static void disableAudio() {
		audioEnabled = false;
	}

	public static boolean getCableStatus() {
		return false;
	}
}
