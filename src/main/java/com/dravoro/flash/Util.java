package com.dravoro.flash;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

final class Util {
	private static final String ADOBE_FLASH_PACKAGE = "com.adobe.flashplayer";
	private static final String BOSS_FILE = "boss";

	/**
	 * Only the package name is looked up.
	 */
	static boolean isAdobeFlashInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(ADOBE_FLASH_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The asset's text as UTF-8; the library ships every asset that it asks for.
	 */
	static String getFromAssets(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
			in.close();
			return text.toString("UTF-8");
		} catch (IOException e) {
			// The library ships every asset it asks for, so a failure is unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A file named "boss" in the app's files directory lifts the HDMI guard.
	 */
	static boolean CheckBossFile(Context context) {
		// Only the file's existence counts, not its content.
		return new File(context.getFilesDir(), BOSS_FILE).exists();
	}
}
