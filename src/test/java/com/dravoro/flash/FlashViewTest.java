/*
 * Exercises FlashView and FlashView2 inside a Robolectric activity the way a host app does, then
 * reads Robolectric shadows to see what the view loaded, which toasts it showed and whether it
 * finished the activity. setUp installs a package named com.adobe.flashplayer so the plugin check
 * passes, and view() records each view so that tearDown destroys it. The static helpers SWF, bfh,
 * write, pack and fetch build test files and read them back from the local server; the other test
 * classes reuse them. Plain files arrive through loadUrl, while courses arrive as page data whose
 * embed points at a player asset, with the file and options passed in RunParam.
 */
package com.dravoro.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * What a host app does with each view, through the view in an Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashViewTest {
	/**
	 * ISO_8859_1 maps each character to one byte, so SWF is 17 bytes long.
	 */
	static final byte[] SWF = "FWS\nsome swf data".getBytes(StandardCharsets.ISO_8859_1);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Every view made by view() is destroyed in tearDown, so its server does not outlive the test.
	 */
	private final List<FlashViewBase> views = new ArrayList<>();
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		shadowOf(activity.getPackageManager()).installPackage(flash);
	}

	@After
	public void tearDown() {
		for (FlashViewBase view : views) {
			view.doDestroy();
		}
	}

	private FlashView view() {
		FlashView view = new FlashView(activity);
		activity.setContentView(view);
		views.add(view);
		return view;
	}

	static byte[] bfh(int flags, int colour) {
		// The layout is 'B' 'F' 'H', the flags byte, the colour as a big-endian int (ByteBuffer's
		// default order), then SWF; for example, bfh(1, 0x11223344) ends its header with bytes
		// 0x11 0x22 0x33 0x44.
		return ByteBuffer.allocate(8 + SWF.length).put("BFH".getBytes(StandardCharsets.US_ASCII))
				.put((byte) flags).putInt(colour).put(SWF).array();
	}

	static File write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	static File pack(File file, String entry, byte[] data) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(data);
		}
		return file;
	}

	/** What the local server answers with 200, or null for any other status. */
	static byte[] fetch(String url) throws IOException {
		// Pack paths contain '<', which is sent as %3C. Any status other than 200 returns null, so
		// callers can compare the result against a missing file.
		HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("<", "%3C")).openConnection();
		if (connection.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toByteArray();
		}
	}

	static byte[] asset(String name) throws IOException {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	/** The URL of the embed in a course page, as the WebView reads it from the attribute. */
	static String embedUrl(String page) {
		// If the page has no src attribute, indexOf returns -1, so start would be 4; the tests
		// only pass pages that have one.
		int start = page.indexOf("src=\"") + 5;
		return page.substring(start, page.indexOf('"', start)).replace("&lt;", "<");
	}

	static ShadowWebView.LoadDataWithBaseURL page(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL();
	}

	private void assertQuit(int resultCode) {
		// The quit takes effect after a delay; quitsWithoutFlashPlugin shows the activity is still
		// running at 499 ms and finished at 500 ms, so idling 500 ms is enough.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(activity.isFinishing());
		assertEquals(resultCode, shadowOf(activity).getResultCode());
	}

	@Test
	public void playsFileWithoutItsHeader() throws IOException {
		File file = write(folder.newFile("a.swf"), bfh(1, 0));
		FlashView view = view();

		assertEquals(0, view.ShowFlash(file.getPath(), false));

		String url = shadowOf(view).getLastLoadedUrl();
		// The played URL is the loopback server followed by the file's absolute path.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+" + file.getPath()));
		assertArrayEquals(SWF, fetch(url));
		assertTrue(((RoboWebSettings) view.getSettings()).getPluginsEnabled());
	}

	@Test
	public void playsCourse() throws IOException {
		File file = write(folder.newFile("lesson.swf"), bfh(0, 0x11223344));
		String dir = folder.getRoot().getPath() + "/";
		FlashView view = view();

		// The 3 and 9 passed here reappear as a=3 and b=9 in RunParam.
		assertEquals(0, view.doCreate(null, file.getPath(), 3, 9, true));

		ShadowWebView.LoadDataWithBaseURL page = page(view);
		assertTrue(page.baseUrl, page.baseUrl.matches("http://127\\.0\\.0\\.1:\\d+" + dir));
		String player = embedUrl(page.data);
		// c is the RGB part of the header's RGBA colour: 0x11223344 with its alpha byte dropped is
		// 0x112233, which is 1122867 in decimal.
		assertEquals(page.baseUrl + "ASSERTS_courseplayer.swf?RunParam=f=lesson.swf|a=3|b=9|c=" + 0x112233, player);
		assertArrayEquals(asset("courseplayer.swf"), fetch(player));
		// The file name is resolved against the base URL, and the server strips the header,
		// leaving the bare SWF.
		assertArrayEquals(SWF, fetch(page.baseUrl + "lesson.swf"));

		view.loadFlash(null, file.getPath(), 0, 0, true, 800, 600);
		assertTrue(embedUrl(page(view).data).endsWith("|c=" + 0x112233 + "|tw=800|th=600"));
		view.loadFlash(null, file.getPath(), 0, 0, true, 800, 0);
		// With a height of 0, neither tw nor th is appended to RunParam.
		assertTrue(embedUrl(page(view).data).endsWith("|c=" + 0x112233));
	}

	@Test
	public void playsCourseWith960PlayerOn960Display() throws IOException {
		// The activity is rebuilt so that it picks up the 960x540 dp configuration; the test then
		// expects the courseplayer960 asset.
		RuntimeEnvironment.setQualifiers("w960dp-h540dp-mdpi");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = write(folder.newFile("lesson.swf"), SWF);
		FlashView view = view();

		// ShowFlash with only a path plays it as a course, as the page check below shows.
		view.ShowFlash(file.getPath());

		String player = embedUrl(page(view).data);
		// A file without a header gives c=0.
		assertTrue(player, player.contains("/ASSERTS_courseplayer960.swf?RunParam=f=lesson.swf|a=0|b=0|c=0"));
		assertArrayEquals(asset("courseplayer960.swf"), fetch(player));
	}

	@Test
	public void playsPackEntry() throws IOException {
		File pack = pack(folder.newFile("course.zip"), "unit/a.swf", bfh(0, 0x0000FF00));
		String dir = folder.getRoot().getPath() + "/";
		FlashView view = view();

		view.ShowPackFlash(pack.getPath(), "unit/a.swf");

		ShadowWebView.LoadDataWithBaseURL page = page(view);
		// The base URL ends at the entry's folder inside the pack, so "a.swf" resolves to the
		// entry. c=255 comes from 0x0000FF00 with its alpha byte dropped, which leaves 0x0000FF.
		assertTrue(page.baseUrl, page.baseUrl.endsWith(dir + "course.zip<unit/"));
		String player = embedUrl(page.data);
		assertEquals(page.baseUrl + "ASSERTS_courseplayer.swf?RunParam=f=a.swf|a=0|b=0|c=255", player);
		assertArrayEquals(asset("courseplayer.swf"), fetch(player));
		assertArrayEquals(SWF, fetch(page.baseUrl + "a.swf"));
		assertFalse(activity.isFinishing());

		// With course set to false, the entry is loaded directly as a plain URL.
		view.ShowPackFlash(pack.getPath(), "unit/a.swf", false);
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.endsWith(dir + "course.zip<unit/a.swf"));
		assertArrayEquals(SWF, fetch(url));
	}

	@Test
	public void quitsWithoutFlashPlugin() throws IOException {
		shadowOf(activity.getPackageManager()).removePackage("com.adobe.flashplayer");
		File file = write(folder.newFile("a.swf"), SWF);
		FlashView view = view();

		assertEquals(FlashView.QuitReason.quitErrorPlugin, view.doCreate(null, file.getPath(), 0, 0, true));

		assertEquals(activity.getString(R.string.NoAdobeFlash), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(view).getLastLoadedUrl());
		assertNull(page(view));
		// These two idle steps pin the quit delay to exactly 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(activity.isFinishing());
		assertQuit(FlashView.QuitReason.quitErrorPlugin);
	}

	@Test
	public void quitsForMissingFile() {
		view().ShowFlash(folder.getRoot().getPath() + "/missing.swf");

		assertQuit(FlashView.QuitReason.quitErrorParam);
	}

	@Test
	public void guardsHdmiWhileResumed() throws IOException {
		// The file whose HDMI bit is set plays through a plug-in event. The plain file is left
		// alone while paused, and only at doResume does it show the toast and quit with quitHDMI.
		File plain = write(folder.newFile("plain.swf"), SWF);
		File allowed = write(folder.newFile("allowed.swf"), bfh(1, 0));
		Intent plugged = new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true);

		FlashView view = view();
		view.ShowFlash(allowed.getPath(), false);
		view.doResume();
		activity.sendBroadcast(plugged);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		view = view();
		view.ShowFlash(plain.getPath(), false);
		view.doPause();
		activity.sendBroadcast(plugged);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		view.doResume();
		assertEquals(activity.getString(R.string.s030640), ShadowToast.getTextOfLatestToast());
		assertQuit(FlashView.QuitReason.quitHDMI);
	}

	@Test
	public void guardsHdmiAgainstSecondDisplay() throws IOException {
		FlashView view = view();
		view.ShowFlash(write(folder.newFile("plain.swf"), SWF).getPath(), false);
		view.doResume();

		// A second display counts as HDMI output for a resumed plain file.
		ShadowDisplayManager.addDisplay("w640dp-h480dp");

		assertQuit(FlashView.QuitReason.quitHDMI);
		assertEquals(activity.getString(R.string.s030640), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void takesCommandsFromPage() throws IOException {
		FlashView view = view();
		view.ShowFlash(write(folder.newFile("a.swf"), SWF).getPath(), false);
		String url = shadowOf(view).getLastLoadedUrl();
		// The server matches only the last path segment, so bxccmd is addressed in the same folder
		// as the file.
		String command = url.substring(0, url.lastIndexOf('/') + 1) + "bxccmd?quit";

		List<String> commands = new ArrayList<>();
		view.setFlashClient(new FlashClient() {
			public void onBXCCmd(FlashViewBase from, String strCommand) {
				assertSame(view, from);
				commands.add(strCommand);
			}

			public InputStream onLoadData(FlashViewBase from, String url) {
				return null;
			}
		});
		// The server replies with an empty 200 at once, but the client is only called on the main
		// looper, hence the idle before checking. With a client set, "quit" reaches the client and
		// the view does not act on it.
		assertArrayEquals(new byte[0], fetch(command));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("quit"), commands);
		assertFalse(activity.isFinishing());

		// With no client, the view handles "quit" itself and finishes with quitCommand.
		view.setFlashClient(null);
		fetch(command);
		assertQuit(FlashView.QuitReason.quitCommand);
	}

	@Test
	public void answersDataFromHost() throws IOException {
		FlashView view = view();
		File file = write(folder.newFile("a.swf"), SWF);
		view.ShowFlash(file.getPath(), false);
		String url = shadowOf(view).getLastLoadedUrl();
		// The root is the scheme, host and port, taken from in front of the file path.
		String root = url.substring(0, url.indexOf(file.getPath()));

		view.setFlashClient(new FlashClient() {
			public void onBXCCmd(FlashViewBase from, String strCommand) {
			}

			public InputStream onLoadData(FlashViewBase from, String path) {
				// The client gets the decoded path with its raw query, so the %3C that fetch sent
				// arrives as '<'.
				return path.equals("/data<x?id=1") ? new ByteArrayInputStream(path.getBytes()) : null;
			}
		});

		assertArrayEquals("/data<x?id=1".getBytes(), fetch(root + "/data<x?id=1"));
		// A null from the client falls back to serving the file.
		assertArrayEquals(SWF, fetch(url));
	}

	@Test
	public void quitsAtPlayEndFromPage() throws Exception {
		FlashView view = view();
		view.ShowFlash(write(folder.newFile("a.swf"), SWF).getPath(), false);

		Object host = shadowOf(view).getJavascriptInterface("host");
		Method finish = host.getClass().getMethod("js_finish");
		assertTrue(finish.isAnnotationPresent(JavascriptInterface.class));
		// The interface object's class may not be public, so reflection needs setAccessible to
		// call js_finish.
		finish.setAccessible(true);
		finish.invoke(host);

		assertQuit(FlashView.QuitReason.quitPlayEnd);
	}

	@Test
	public void forwardsKeysAndInput() {
		FlashView view = view();
		// Each Android key code is paired with the number the view is expected to pass to the
		// embed's CourseOnKeyDown.
		int[][] keys = { { KeyEvent.KEYCODE_BACK, 27 }, { KeyEvent.KEYCODE_PAGE_UP, 33 },
				{ KeyEvent.KEYCODE_PAGE_DOWN, 34 } };
		for (int[] key : keys) {
			view.CourseOnKeyDown(key[0]);
			assertEquals("javascript:window.document.embeds(0).CourseOnKeyDown(" + key[1] + ")",
					shadowOf(view).getLastLoadedUrl());
		}

		KeyEvent tab = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB);
		// Tab is not consumed by default; once mDisableKeyTab is set, both key down and key up are
		// consumed.
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_TAB, tab));
		view.mDisableKeyTab = true;
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_TAB, tab));
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_TAB, tab));

		view.mPrivateImeOptions = "com.dravoro.ime";
		EditorInfo info = new EditorInfo();
		view.onCreateInputConnection(info);
		assertEquals("com.dravoro.ime", info.privateImeOptions);
	}

	@Test
	public void destroyStopsServerAndReceivers() throws IOException {
		// This view is not created through view(), so tearDown will not destroy it a second time
		// after the doDestroy below.
		FlashView view = new FlashView(activity);
		view.ShowFlash(write(folder.newFile("a.swf"), SWF).getPath(), false);
		int port = new URL(shadowOf(view).getLastLoadedUrl()).getPort();
		view.doResume();
		view.doPause();
		assertTrue(shadowOf(view).wasOnResumeCalled());
		assertTrue(shadowOf(view).wasOnPauseCalled());

		view.doDestroy();

		assertTrue(shadowOf(view).wasDestroyCalled());
		// Destroying the view leaves no broadcast receivers registered on the application.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		try {
			// A ConnectException proves that doDestroy stopped the server and released its port.
			new Socket("127.0.0.1", port).close();
			fail("port " + port + " still open");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void consumesLongClick() {
		FlashView view = view();
		// Returning true means the long click is consumed, so the WebView shows no selection or
		// menu.
		assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
	}

	@Test
	public void flashView2PlaysWithoutZoomAndOnlyWarnsOfHdmi() throws IOException {
		// view() only builds FlashView, so this view is added to the list by hand so that tearDown
		// still destroys it.
		FlashView2 view = new FlashView2(activity);
		activity.setContentView(view);
		views.add(view);
		File file = write(folder.newFile("lesson.swf"), SWF);

		view.ShowFlash(file.getPath());
		view.doResume();

		assertFalse(view.getSettings().supportZoom());
		String player = embedUrl(page(view).data);
		assertArrayEquals(asset("courseplayer.swf"), fetch(player));
		assertArrayEquals(SWF, fetch(page(view).baseUrl + "lesson.swf"));

		// Unlike FlashView, FlashView2 only shows the HDMI toast on a plug-in event and keeps the
		// activity running.
		activity.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.s030640), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
