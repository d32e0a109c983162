package com.dravoro.flash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FlashView extends WebView implements FlashViewBase, HDMIReceiver2.Callback,
		CourseHttpServer.Callback {
	private static final boolean DEBUG = false;
	private static final String TAG = "FlashView";

	/**
	 * The only message MyHandler acts on; arg1 carries the QuitReason passed to quitFlashPlayer.
	 */
	private static final int MSG_JS_FINISH = 4;
	private static final int QUIT_DELAY_MS = 500;

	DisableLongClick disableLongClick;
	private HDMIReceiver2 mHDMI;
	private CourseHttpServer mHttpServer;
	private Handler mHandler;
	private Toast mToast;
	private FlashClient flashClient;

	/**
	 * These codes go to Activity.setResult through quitFlashPlayer; loadFlash_private also returns
	 * quitErrorPlugin or quitErrorParam itself, and 0 once a load has started.
	 */
	public static class QuitReason {
		public static final int quitPlayEnd = 1;
		public static final int quitKeyHome = 2;
		public static final int quitKeyEsc = 3;

		public static final int quitErrorParam = 4;
		public static final int quitErrorPlugin = 5;

		public static final int quitCommand = 6;
		public static final int quitHDMI = 7;
	}

	/**
	 * Values sent to the embedded course player by CourseOnKeyDown in place of the Android
	 * KeyEvent codes.
	 */
	public static class Key {
		public static final int KEYCODE_BACK = 27;
		public static final int KEYCODE_PAGE_UP = 33;
		public static final int KEYCODE_PAGE_DOWN = 34;
	}

	public FlashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public FlashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public FlashView(Context context) {
		super(context);
		Init();
	}

	/**
	 * A queued delayed message holds this handler, and the handler holds the view only weakly, so
	 * a pending quit does not keep the view alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<FlashView> mFlashView;

		public MyHandler(FlashView flashView) {
			mFlashView = new WeakReference<FlashView>(flashView);
		}

		public void handleMessage(Message msg) {
			FlashView flashView = mFlashView.get();
			switch (msg.what) {
			case MSG_JS_FINISH: {
				// The message comes QUIT_DELAY_MS after it is sent and carries the result code in arg1.
				// flashView comes from a weak reference, so it is null once the view has been
				// collected; this call has no null check.
				flashView.quitFlashPlayer(msg.arg1);
			}
				break;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {

		// Takes frame 0 of a new exception's stack trace to log the name of the current method.
		Log.d("function", new Exception().getStackTrace()[0].getMethodName());
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {

		Log.d("function", new Exception().getStackTrace()[0].getMethodName());
		super.onDetachedFromWindow();
	}

	protected void onWindowVisibilityChanged(int visibility) {
		Log.d("function", new Exception().getStackTrace()[0].getMethodName() + " " + visibility);
		// View.VISIBLE = 0, View.GONE = 8, View.INVISIBLE = 4

		Log.d("function", " " + View.GONE + " " + View.INVISIBLE + " " + View.VISIBLE);

		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * When true, onKeyDown and onKeyUp consume TAB before WebView sees it.
	 */
	public boolean mDisableKeyTab = false;

	public void Init() {

		Context context = getContext();

		// The handler is created first because loadFlash_private and the JavaScript bridge post to
		// it; the server is started here so getPort is ready when a load builds its URL.
		mHandler = new MyHandler(this);
		disableLongClick = new DisableLongClick(this);
		mHDMI = new HDMIReceiver2(this);
		mHDMI.StartHDMI(context);
		mHttpServer = new CourseHttpServer(context, this);
		mHttpServer.init();
		mHttpServer.start();
	}

	private static class JavaScriptCommand {

		WeakReference<FlashView> mFlashView;

		public JavaScriptCommand(FlashView flashView) {
			mFlashView = new WeakReference<FlashView>(flashView);
		}

		public void log(String log) {
		}

		@JavascriptInterface
		public void js_finish() {
			FlashView flashView = mFlashView.get();
			// addJavascriptInterface calls come in off the UI thread, so the quit is posted to
			// mHandler with a half-second delay rather than run here.
			flashView.mHandler.sendMessageDelayed(
					Message.obtain(flashView.mHandler, MSG_JS_FINISH, QuitReason.quitPlayEnd, 0), QUIT_DELAY_MS);
		}
	}

	public final int loadFlash(String packFile, String file, int nBegin, int nEnd, boolean bCourse) {
		return loadFlash_private(packFile, file, nBegin, nEnd, bCourse, 0, 0);
	}

	public final int loadFlash(String packFile, String file, int nBegin, int nEnd, boolean bCourse, int nTargetWidth,
			int nTargetHeight) {
		return loadFlash_private(packFile, file, nBegin, nEnd, bCourse, nTargetWidth, nTargetHeight);
	}

	private final int loadFlash_private(String packFile, String file, int nBegin, int nEnd, boolean bCourse,
			int nTargetWidth, int nTargetHeight) {
		if (!Util.isAdobeFlashInstalled(getContext())) {
			Toast toast = Toast.makeText(getContext(), R.string.NoAdobeFlash, Toast.LENGTH_SHORT);
			toast.show();

			// Posting MSG_JS_FINISH ends the player through the same delayed path as a normal play
			// end, with result quitErrorPlugin, the value returned here.
			mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_JS_FINISH, QuitReason.quitErrorPlugin, 0),
					QUIT_DELAY_MS);
			return QuitReason.quitErrorPlugin;
		}

		Context context = getContext();
		StringBuffer webRoot = new StringBuffer();
		String url = parseBundle(packFile, file, nBegin, nEnd, bCourse, webRoot, nTargetWidth, nTargetHeight);
		// parseBundle appends to webRoot only as the last step of its try block, so an empty
		// buffer means it failed.
		if (webRoot.length() == 0) {
			return QuitReason.quitErrorParam;
		}

		// Must be set before loading, since every request the page makes goes to this server.
		mHttpServer.setWebRoot(webRoot.toString());

		setBackgroundColor(Color.BLACK);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginsEnabled(true);
		addJavascriptInterface(new JavaScriptCommand(this), "host");

		// course.html has its FLASH_URL placeholder replaced by the absolute local URL of the
		// player with its RunParam; the base URL is the same server plus the directory, so
		// relative links in the page resolve against that directory.
		if (bCourse) {
			String html = Util.getFromAssets(context, "course.html");
			html = html.replace("FLASH_URL", "http://127.0.0.1:" + mHttpServer.getPort() + url);
			String mimeType = "text/html";
			String encoding = "utf-8";
			loadDataWithBaseURL("http://127.0.0.1:" + mHttpServer.getPort() + webRoot, html, mimeType,
					encoding, "");
		} else {
			loadUrl("http://127.0.0.1:" + mHttpServer.getPort() + url);
		}

		return 0;
	}

	/**
	 * Returns the URL path to load and reports the file's directory through webRoot; also sets the
	 * HDMI flag from the file's header.
	 */
	private String parseBundle(String packFile, String file, int nBegin, int nEnd, boolean bCourse,
			StringBuffer webRoot, int nTargetWidth, int nTargetHeight) {
		String COURSE_PLAYER = "ASSERTS_courseplayer.swf";
		String COURSE_PLAYER960 = "ASSERTS_courseplayer960.swf";

		String url = "", rootPath;
		try {
			String sSwfFilename = file;
			if (packFile != null) {
				// A packed file is named to BfhFileInputStream as the pack path and the inner file
				// joined by '<'.
				sSwfFilename = packFile + '<' + sSwfFilename;
			}

			BfhFileInputStream bfh = new BfhFileInputStream(sSwfFilename);
			// HDMI is disabled unless the file header enables it, and CheckBossFile clears the
			// disable in any case.
			boolean bNeedDisableHDMI = !bfh.bEnableHDMI;

			if (Util.CheckBossFile(getContext())) {
				bNeedDisableHDMI = false;
			}

			mHDMI.setMbNeedDisableHDMI(bNeedDisableHDMI);

			bfh.close();

			// Paths not starting with '/' are taken as relative to /system: "res/a.swf" gives root
			// "/system/res/" and name "a.swf", and "a.swf" gives root "/system/". An absolute
			// "/sd/x/a.swf" gives root "/sd/x/" and name "a.swf". An empty name throws here and is
			// caught below.
			if (sSwfFilename.charAt(0) != '/') {
				rootPath = "/system/" + sSwfFilename.substring(0, sSwfFilename.lastIndexOf('/') + 1);
				sSwfFilename = sSwfFilename.substring(sSwfFilename.lastIndexOf('/') + 1, sSwfFilename.length());
			} else if (sSwfFilename.lastIndexOf('/') >= 0) {
				rootPath = sSwfFilename.substring(0, sSwfFilename.lastIndexOf('/') + 1);
				sSwfFilename = sSwfFilename.substring(rootPath.length(), sSwfFilename.length());
			} else {
				rootPath = "/";
			}

			// RunParam is a '|'-separated list: f is the HTML-encoded file name, a and b the begin
			// and end values, c the header colour shifted right 8 bits; tw and th are added only
			// when both sizes are positive, e.g. "?RunParam=f=a.swf|a=0|b=0|c=..." for defaults.
			if (bCourse) {
				String strParam = "?";
				strParam += "RunParam=";
				strParam += "f=" + TextUtils.htmlEncode(sSwfFilename);
				strParam += "|a=" + nBegin;
				strParam += "|b=" + nEnd;
				strParam += "|c=" + (BfhFileInputStream.getBfhBkColor(rootPath + sSwfFilename) >> 8);
				if (nTargetWidth > 0 && nTargetHeight > 0) {
					strParam += "|tw=" + nTargetWidth;
					strParam += "|th=" + nTargetHeight;
				}

				WindowManager windowManager = (WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE);

				// The player SWF is looked up in the course file's own directory, and the 960
				// variant is used only when the display is exactly 960 pixels wide.
				if (windowManager.getDefaultDisplay().getWidth() == 960) {
					url = rootPath + COURSE_PLAYER960 + strParam;
				} else {
					url = rootPath + COURSE_PLAYER + strParam;
				}

			} else {
				url = rootPath + sSwfFilename;
			}

			webRoot.append(rootPath);
		} catch (Exception e) {
			Log.d(TAG, "paramError");
			// On failure the activity is finished and webRoot stays empty, so loadFlash_private
			// loads nothing and returns quitErrorParam.
			quitFlashPlayer(QuitReason.quitErrorParam);
		}
		return url;
	}

	/**
	 * Does nothing when the view's context is not an Activity.
	 */
	public void quitFlashPlayer(int resultCode) {
		Context context = getContext();
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.setResult(resultCode);
			activity.finish();
		}
	}

	/**
	 * HDMI and the server are stopped before the WebView is torn down; the reflected onDestroy
	 * runs before destroy.
	 */
	public void doDestroy() {
		mHDMI.StopHDMI(getContext());
		mHttpServer.stop();
		callHiddenWebViewMethod("onDestroy");
		super.destroy();
	}

	public void doResume() {
		mHDMI.doResume();
		callHiddenWebViewMethod("onResume");
	}

	public void doPause() {
		mHDMI.doPause();
		callHiddenWebViewMethod("onPause");
	}

	/**
	 * Only BACK, PAGE_UP and PAGE_DOWN are forwarded, each as a javascript: URL calling
	 * CourseOnKeyDown on the first embedded object; other keys are ignored.
	 */
	public void CourseOnKeyDown(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			loadUrl("javascript:window.document.embeds(0).CourseOnKeyDown(" + Key.KEYCODE_BACK + ")");
			break;
		case KeyEvent.KEYCODE_PAGE_UP:
			loadUrl("javascript:window.document.embeds(0).CourseOnKeyDown(" + Key.KEYCODE_PAGE_UP + ")");
			break;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			loadUrl("javascript:window.document.embeds(0).CourseOnKeyDown(" + Key.KEYCODE_PAGE_DOWN + ")");
			break;
		}
	}

	@Override
	public void onHDMILink() {
		Context context = getContext();
		Toast.makeText(context, R.string.s030640, Toast.LENGTH_SHORT).show();
		quitFlashPlayer(QuitReason.quitHDMI);
	}

	@Override
	public void onHDMIUnLink() {
	}

	@Override
	public void onBXCCmd(String strCommand) {
		// With a client set, every command goes to it and none is handled here; without one only
		// "quit" has an effect.
		if (flashClient != null) {
			flashClient.onBXCCmd(this, strCommand);
		} else {
			if (strCommand.equals("quit")) {
				quitFlashPlayer(QuitReason.quitCommand);
			}
		}
	}

	@Override
	public InputStream loadData(String url) {
		// Hands the server's request for url to the client; with no client this returns null.
		if (flashClient != null) {
			return flashClient.onLoadData(this, url);
		}
		return null;
	}

	public String mPrivateImeOptions;

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Whatever mPrivateImeOptions holds when the input connection is created is passed to the
		// input method, so it must be set before the view takes focus.
		outAttrs.privateImeOptions = mPrivateImeOptions;
		return super.onCreateInputConnection(outAttrs);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_TAB:
			if (mDisableKeyTab)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_TAB:
			if (mDisableKeyTab)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on this
	 * view; lookup and call failures are swallowed, so an absent method is skipped silently.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (this != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(this);
			} catch (NoSuchMethodException nsme) {
			} catch (IllegalAccessException ila) {
			} catch (InvocationTargetException ite) {
			}
		}
	}

	/**
	 * These overloads default begin and end to 0 and course mode to true, discard loadFlash's
	 * result and always return 0.
	 */
	public final int ShowFlash(String file) {
		return ShowFlash(file, 0, 0, true);
	}

	public final int ShowFlash(String file, int nBegin, int nEnd) {
		return ShowFlash(file, nBegin, nEnd, true);
	}

	public final int ShowFlash(String file, boolean bCourse) {
		return ShowFlash(file, 0, 0, bCourse);
	}

	public final int ShowFlash(String file, int nBegin, int nEnd, boolean bCourse) {
		loadFlash(null, file, nBegin, nEnd, bCourse);
		return 0;
	}

	/**
	 * Same defaults as ShowFlash, with the file read from inside packFile.
	 */
	public final int ShowPackFlash(String packFile, String file) {
		return ShowPackFlash(packFile, file, 0, 0);
	}

	public final int ShowPackFlash(String packFile, String file, int nBegin, int nEnd) {
		return ShowPackFlash(packFile, file, nBegin, nEnd, true);
	}

	public final int ShowPackFlash(String packFile, String file, boolean bCourse) {
		return ShowPackFlash(packFile, file, 0, 0, bCourse);
	}

	public final int ShowPackFlash(String packFile, String file, int nBegin, int nEnd, boolean bCourse) {
		loadFlash(packFile, file, nBegin, nEnd, bCourse);
		return 0;
	}

	/**
	 * Unlike ShowFlash and ShowPackFlash, passes loadFlash's result back to the caller.
	 */
	public final int doCreate(String packFile, String file, int nBegin, int nEnd, boolean bCourse) {
		return loadFlash(packFile, file, nBegin, nEnd, bCourse);
	}

	/**
	 * Passing null returns command and data handling to the built-in defaults.
	 */
	public void setFlashClient(FlashClient flashClient) {
		this.flashClient = flashClient;
	}
}
