/*
 * Plays one file through a FlashView inside a Robolectric activity, the way a host app would, and
 * prints what the view loaded. The file, an optional ZIP pack and a course flag come from system
 * properties. A package named com.adobe.flashplayer is installed first so that the view's plugin
 * check passes. After the looper is idled, the played URL is fetched from the view's local server
 * and its HTTP status and byte count are printed, along with the activity's result code if the
 * view finished it.
 */
package com.dravoro.flash.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dravoro.flash.FlashView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays a file as a host app does, with Robolectric as the Android host:
 * mvn -B test -Dtest=FlashExample -Dflash.file=PATH [-Dflash.pack=ZIP] [-Dflash.course=false]
 */
@RunWith(RobolectricTestRunner.class)
public class FlashExample {
	@Test
	public void play() throws Exception {
		String file = System.getProperty("flash.file");
		String pack = System.getProperty("flash.pack");
		// Course mode is on unless the property is exactly "false", so leaving the property out
		// (null) also plays a course.
		boolean course = !"false".equals(System.getProperty("flash.course"));
		if (file == null) {
			throw new IllegalArgumentException("give the file to play with -Dflash.file=PATH");
		}

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.adobe.flashplayer";
		// Util.isAdobeFlashInstalled looks this package name up, and FlashViewTest shows that
		// without it the view quits with quitErrorPlugin instead of loading anything.
		shadowOf(activity.getPackageManager()).installPackage(plugin);
		FlashView view = new FlashView(activity);
		activity.setContentView(view);
		view.doResume();

		if (pack == null) {
			view.ShowFlash(file, course);
		} else {
			view.ShowPackFlash(pack, file, course);
		}
		// Posted work only runs once the main looper is idled, so the shadow state read below
		// would be empty without this step.
		shadowOf(Looper.getMainLooper()).idle();

		String url = shadowOf(view).getLastLoadedUrl();
		// A course is loaded as page data rather than a URL, so when page data is present the
		// player URL is taken from the embed's src attribute instead.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
		if (page != null) {
			System.out.println("base URL: " + page.baseUrl);
			System.out.println("page: " + page.data);
			int src = page.data.indexOf("src=\"") + 5;
			// The page escapes the '<' of a pack path as "&lt;", which is turned back into '<'
			// here, the same way FlashViewTest.embedUrl does it.
			url = page.data.substring(src, page.data.indexOf('"', src)).replace("&lt;", "<");
		}
		System.out.println("URL: " + url);
		if (url != null) {
			// A raw '<' is not allowed in a URL, so it is sent as %3C, and the server's Uri.decode
			// restores it.
			HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("<", "%3C")).openConnection();
			int status = connection.getResponseCode();
			long bytes = 0;
			// Only a 200 response has its body counted; any other status prints 0 bytes.
			if (status == 200) {
				try (InputStream in = connection.getInputStream()) {
					bytes = in.transferTo(OutputStream.nullOutputStream());
				}
			}
			System.out.println("HTTP " + status + ", " + bytes + " bytes");
		}
		// A view that quits finishes the activity, and the result code it sets is the QuitReason
		// that FlashViewTest checks.
		if (activity.isFinishing()) {
			System.out.println("result code: " + shadowOf(activity).getResultCode());
		}
		view.doDestroy();
	}
}
