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
import android.webkit2.WebView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FlashView2 extends WebView implements FlashViewBase, HDMIReceiver2.Callback, CourseHttpServer.Callback {
    private static final boolean DEBUG =  false;
    private static final String TAG = "FlashView";
	/**
	 * The only message kind mHandler handles; it is used both for the missing-plugin exit and for
	 * the page-finished exit.
	 */
	private static final int MSG_JS_FINISH = 4;
	/**
	 * Quits posted through mHandler run 500 ms after posting rather than at once.
	 */
	private static final int QUIT_DELAY_MS = 500;
    
	@Override
    protected void onAttachedToWindow() {
		// Logs the running method's name, taken from the first frame of a fresh stack trace.
		Log.d("function",new Exception().getStackTrace()[0].getMethodName());
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
		Log.d("function",new Exception().getStackTrace()[0].getMethodName());
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
		Log.d("function",new Exception().getStackTrace()[0].getMethodName() + " " + visibility);
		// Logs the three visibility constants so the number in the line above can be read against
		// them.
		Log.d("function"," " + View.GONE + " " + View.INVISIBLE + " " + View.VISIBLE);
	    super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * Result codes handed to Activity.setResult by quitFlashPlayer; loadFlash also returns
	 * quitErrorPlugin or quitErrorParam, while 0 means a load was started.
	 */
	public static class QuitReason {
        public static final int quitPlayEnd     = 1;
        public static final int quitKeyHome     = 2;
        public static final int quitKeyEsc      = 3;
        public static final int quitErrorParam  = 4;
        public static final int quitErrorPlugin = 5;
        public static final int quitCommand = 6;
    }
    
	/**
	 * When true, onKeyDown and onKeyUp swallow TAB so the WebView never sees it.
	 */
	public boolean mDisableKeyTab = false;

	private CourseHttpServer mHttpServer;
	private HDMIReceiver2 mHDMI;
	DisableLongClick disableLongClick;
	/**
	 * Last toast shown by onHDMILink, kept so the next link event can cancel it.
	 */
	private Toast mToast;
	/**
	 * Optional receiver for commands and data requests; while null, onBXCCmd handles only "quit"
	 * and loadData returns null.
	 */
	private FlashClient flashClient;
	
	/**
	 * Copied into every EditorInfo in onCreateInputConnection; null leaves privateImeOptions null.
	 */
	public String mPrivateImeOptions;

    /**
     * Numbers sent to the page's embed by CourseOnKeyDown in place of the Android key codes.
     */
    public static class Key {
        public static final int KEYCODE_BACK = 27;
        public static final int KEYCODE_PAGE_UP = 33;
        public static final int KEYCODE_PAGE_DOWN = 34;
    }

	/**
	 * Each constructor ends in Init, so every instance starts its own HDMI monitoring and HTTP
	 * server.
	 */
	public FlashView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public FlashView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	
	public FlashView2(Context context) {
		super(context);
		Init();
	}
	
    /**
     * Turns delayed quit messages into quitFlashPlayer calls on the handler's thread; the view is
     * held weakly so a pending message does not keep it alive.
     */
    static class MyHandler extends Handler {
        WeakReference <FlashView2> mFlashView; 

        public MyHandler(FlashView2 flashView) {
            mFlashView = new WeakReference<FlashView2>(flashView);
        }
        
        @Override
        public void handleMessage(Message msg) {
            FlashView2 flashView = mFlashView.get();
            switch (msg.what) {
                case MSG_JS_FINISH:
                    // The message comes QUIT_DELAY_MS after it is sent and carries the result code in arg1.
                    flashView.quitFlashPlayer(msg.arg1);
                    break;
            }
        }
    }
    /**
     * Created in Init on the current thread's looper, so queued quits run on the thread that built
     * the view.
     */
    private Handler mHandler;

    
    
	/**
	 * Runs once from each constructor after the WebView itself is built; the server starts here
	 * because loadFlash_private later needs its port and sets its web root.
	 */
	public void Init() {
		Context context =  getContext();
		mHandler = new MyHandler(this);
		disableLongClick = new DisableLongClick (this);
		mHDMI = new HDMIReceiver2(this);
		// Registers the plugged broadcast and display listener on the view's context; doDestroy
		// undoes this through StopHDMI.
		mHDMI.StartHDMI(context);
		
		mHttpServer = new CourseHttpServer(context,this);
		mHttpServer.init();
		mHttpServer.start();
	}
	
	/**
	 * Passing no target size (0, 0) leaves the tw and th parameters out of the course player URL.
	 */
	public final int loadFlash(String packFile, String file, int nBegin, int nEnd, boolean bCourse) {
		return loadFlash_private(packFile, file, nBegin, nEnd, bCourse, 0, 0);
	}

	
	public final int loadFlash(String packFile, String file, int nBegin, int nEnd, boolean bCourse, int nTargetWidth, int nTargetHeight) {

		return loadFlash_private(packFile, file, nBegin, nEnd, bCourse, nTargetWidth, nTargetHeight);
	}
	/**
	 * Shared body of both loadFlash overloads; returns 0 once a page load has been started.
	 */
	private final int loadFlash_private(String packFile, String file, int nBegin, int nEnd, boolean bCourse, int nTargetWidth, int nTargetHeight) {

		// Without the plugin the Activity is not finished at once: a toast shows, a quit with
		// quitErrorPlugin is queued for QUIT_DELAY_MS later, and the same code is returned.
		if (!Util.isAdobeFlashInstalled(getContext())) {
			Toast toast = Toast.makeText(getContext(), R.string.NoAdobeFlash, Toast.LENGTH_SHORT);
            toast.show();
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_JS_FINISH, QuitReason.quitErrorPlugin, 0),
            		QUIT_DELAY_MS);
            return QuitReason.quitErrorPlugin;
		}
		Context context =  getContext();
		
		// parseBundle appends the root folder here only as its last step, so an empty buffer means
		// it threw and has already called quitFlashPlayer with quitErrorParam.
		StringBuffer webRoot = new StringBuffer();
		String url = parseBundle(packFile, file, nBegin, nEnd, bCourse, webRoot, nTargetWidth, nTargetHeight);
		if (webRoot.length() == 0) {
			return QuitReason.quitErrorParam;
		}

		// URL paths from parseBundle begin with this same folder.
		mHttpServer.setWebRoot(webRoot.toString());

		
		
		setBackgroundColor(Color.BLACK);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginsEnabled(true);
		getSettings().setSupportZoom(false);
		setInitialScale(166);
		// Exposes JavaScriptCommand to page scripts as window.host; it is added before loading so
		// the page can call host.js_finish().
		addJavascriptInterface(new JavaScriptCommand(this), "host");

		if (bCourse) {
			String html = Util.getFromAssets(context, "course.html");
			html = html.replace("FLASH_URL", "http://127.0.0.1:" + mHttpServer.getPort() + url);
			loadDataWithBaseURL("http://127.0.0.1:"+mHttpServer.getPort() + webRoot,
										html, "text/html", "utf-8", "");
		} else {
			loadUrl("http://127.0.0.1:" + mHttpServer.getPort() + url);
		}
		return 0;
	}
	

	/**
	 * Builds the path part of the load URL and writes the folder to serve into webRoot. On any
	 * exception it quits the Activity with quitErrorParam and returns an empty URL with webRoot
	 * left empty.
	 */
	private String parseBundle(String packFile, String file, int nBegin, int nEnd, boolean bCourse, StringBuffer webRoot, int nTargetWidth, int nTargetHeight) {
	    final String COURSE_PLAYER = "ASSERTS_courseplayer.swf";
	    final String COURSE_PLAYER960 = "ASSERTS_courseplayer960.swf";
	    String url = "";
	    try {

            // A pack entry is addressed as packFile + '<' + file, e.g. /data/p.pak<dir/a.swf, and
            // that combined name is what gets opened and split below.
            String sSwfFilename = file;
            if (packFile != null) {
                sSwfFilename = packFile + '<' + sSwfFilename;
            }
            // The file is opened only to read its HDMI flag and is closed straight after.
            BfhFileInputStream bfh = new BfhFileInputStream(sSwfFilename);
            // HDMI reporting is turned on when the file does not enable HDMI, unless
            // Util.CheckBossFile returns true.
            boolean bNeedDisableHDMI = !bfh.bEnableHDMI;
            if (Util.CheckBossFile(getContext())) {
                bNeedDisableHDMI = false;
            }
            mHDMI.setMbNeedDisableHDMI(bNeedDisableHDMI);
            bfh.close();
            
            String strRootPath;
            // Relative names are placed under /system/: course/a.swf gives root /system/course/
            // and file a.swf, and a.swf alone gives /system/ and a.swf. An empty name ends in the
            // catch block.
            if (sSwfFilename.charAt(0) != '/') {
                strRootPath = "/system/" + sSwfFilename.substring(0, sSwfFilename.lastIndexOf('/') + 1);
                sSwfFilename = sSwfFilename.substring(sSwfFilename.lastIndexOf('/') + 1, sSwfFilename.length());
            } else if (sSwfFilename.lastIndexOf('/') >= 0) {
                strRootPath = sSwfFilename.substring(0, sSwfFilename.lastIndexOf('/') + 1);
                sSwfFilename = sSwfFilename.substring(strRootPath.length(), sSwfFilename.length());
            } else {
                strRootPath = "/";
            }
            if (bCourse) {
                // All parameters go in one RunParam query value, separated by '|', e.g.
                // ?RunParam=f=a.swf|a=0|b=0|c=..., with the file name HTML-escaped.
                String strParam = "?";
                strParam += "RunParam=";
                strParam += "f=" + TextUtils.htmlEncode(sSwfFilename);
                strParam += "|a=" + nBegin;
                strParam += "|b=" + nEnd;
                // The file's colour value is shifted right by 8 bits, which drops its lowest byte:
                // 0x11223344 becomes 0x112233.
                strParam += "|c=" + (BfhFileInputStream.getBfhBkColor(strRootPath + sSwfFilename) >> 8);
                // Width and height are passed only when both are positive.
                if (nTargetWidth > 0 && nTargetHeight > 0) {
                    strParam += "|tw=" + nTargetWidth;
                    strParam += "|th=" + nTargetHeight;
                }
                WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                // The player file depends on the default display width: exactly 960 picks the 960
                // variant, and any other width picks the standard one. Both come from the same
                // root folder.
                if (windowManager.getDefaultDisplay().getWidth() == 960) {
                    url = strRootPath + COURSE_PLAYER960 + strParam;
                } else {
                    url = strRootPath + COURSE_PLAYER + strParam;
                }
            } else {
                url = strRootPath + sSwfFilename;
            }
            // Appended last, only after every step above has succeeded.
            webRoot.append(strRootPath);
        } catch (Exception e) {
            Log.d(TAG, "paramError");
            quitFlashPlayer(QuitReason.quitErrorParam);
        }
	    return url;
	}

	
	
	/**
	 * Sets resultCode on the hosting Activity and finishes it; if the context is not an Activity,
	 * nothing happens. It is called directly on parameter errors and through mHandler for queued
	 * quits.
	 */
	public void quitFlashPlayer(int resultCode) {
		Context context = getContext();
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			activity.setResult(resultCode);
			activity.finish();
		}
	}

	/**
	 * Tears down in order: HDMI listeners, HTTP server, WebView's onDestroy by reflection, then
	 * destroy; the view is not usable afterwards.
	 */
	public void doDestroy() {
		mHDMI.StopHDMI(getContext());
		mHttpServer.stop();
		callHiddenWebViewMethod("onDestroy");
        super.destroy();
        
	}

	/**
	 * Resuming lets HDMI changes be reported again and checks the current state at once; onResume
	 * is reached by reflection.
	 */
	public void doResume() {
		mHDMI.doResume();
		callHiddenWebViewMethod("onResume");
	}

	/**
	 * Pausing stops HDMI reports until the next doResume.
	 */
	public void doPause() {
		mHDMI.doPause();
		callHiddenWebViewMethod("onPause");
	}

	/**
	 * Forwards only Back, Page Up and Page Down to the page's first embed as the numbers in Key,
	 * e.g. KEYCODE_PAGE_DOWN becomes CourseOnKeyDown(34); other keys are dropped.
	 */
	@Override
	public void CourseOnKeyDown(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			loadUrl("javascript:window.document.embeds(0).CourseOnKeyDown("+Key.KEYCODE_BACK+")");
			break;
		case KeyEvent.KEYCODE_PAGE_UP:
			loadUrl("javascript:window.document.embeds(0).CourseOnKeyDown("+Key.KEYCODE_PAGE_UP+")");
			break;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			loadUrl("javascript:window.document.embeds(0).CourseOnKeyDown("+Key.KEYCODE_PAGE_DOWN+")");
			break;
		}
	}
	

	/**
	 * Object that page scripts see as host; it holds the view weakly so the bridge does not keep
	 * it alive.
	 */
	private static class JavaScriptCommand {
	    WeakReference<FlashView2> mFlashView;
	    
        public JavaScriptCommand(FlashView2 flashView) {
            mFlashView = new WeakReference<FlashView2>(flashView);
        }

		public void log(String log) {
		}
		
		/**
		 * Called by the page when playback ends. Script calls arrive off the UI thread, so the
		 * quit is posted to mHandler, which ends the Activity with quitPlayEnd QUIT_DELAY_MS
		 * later.
		 */
		@JavascriptInterface
		public void js_finish() {
			FlashView2 flashView = mFlashView.get();
			flashView.mHandler.sendMessageDelayed(
					Message.obtain(flashView.mHandler, MSG_JS_FINISH, QuitReason.quitPlayEnd, 0), QUIT_DELAY_MS);
		}
	}	
	
	
	/**
	 * Called by HDMIReceiver2 when its combined HDMI or extra-display state turns on.
	 */
	@Override
	public void onHDMILink() {

		Context context = getContext();
		// Each link event cancels the toast of the one before, then shows its own.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, R.string.s030640, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Nothing is done when that state turns back off.
	 */
	@Override
	public void onHDMIUnLink() {
	}

	/**
	 * A set FlashClient receives every command. Without one, only the exact string quit has an
	 * effect, finishing with quitCommand.
	 */
	@Override
    public void onBXCCmd(String strCommand) {
        if (flashClient != null) {
            flashClient.onBXCCmd(this, strCommand);
        } else {
            if (strCommand.equals("quit")) {
                quitFlashPlayer(QuitReason.quitCommand);
            }
        }
	}
	

	/**
	 * Answers CourseHttpServer's data requests through the FlashClient.
	 */
	@Override
	public InputStream loadData(String url) {
		if (flashClient != null) {
			return flashClient.onLoadData(this, url);
		} else {
			return null;
		}
	}


	/**
	 * Puts mPrivateImeOptions into the editor info before WebView fills in the rest.
	 */
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.privateImeOptions = mPrivateImeOptions;
		return super.onCreateInputConnection(outAttrs);
	}


    /**
     * TAB is consumed while mDisableKeyTab is set, and every other key goes to WebView unchanged;
     * onKeyUp does the same, so neither half of the press gets through.
     */
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_TAB:
            if (mDisableKeyTab) {
                return true;
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_TAB:
            if (mDisableKeyTab) {
                return true;
            }
            break;
        }
        return super.onKeyUp(keyCode, event);
    }
	
    /**
     * Calls a public no-argument WebView method by name through reflection; if it cannot be found
     * or invoked, the exceptions are dropped and nothing happens.
     */
    private void callHiddenWebViewMethod(String name){
        if(this != null){
            try{
                Method method = WebView.class.getMethod(name);
                method.invoke(this);
            } catch(NoSuchMethodException e) {
            } catch(IllegalAccessException e){
            } catch(InvocationTargetException e){
            }
        }
    }
    
	/**
	 * Single-file entry points: no pack, course mode true, and begin and end 0 unless given. The
	 * loadFlash result is ignored and 0 is returned even when loading failed.
	 */
	public final int ShowFlash(String file)                                 { return ShowFlash(file, 0 , 0, true); }
	public final int ShowFlash(String file, boolean bCourse)                { return ShowFlash(file, 0 , 0, bCourse); }
	public final int ShowFlash(String file, int nBegin, int nEnd)           { return ShowFlash(file, nBegin, nEnd, true);}
	public final int ShowFlash(String file, int nBegin, int nEnd, boolean bCourse)      {
	    loadFlash(null, file, nBegin, nEnd, bCourse);
	    return 0;
	}
	
    /**
     * Pack entry points with the same defaults; the loadFlash result is likewise not passed on.
     */
    public final int ShowPackFlash(String packFile, String file)                          { return ShowPackFlash(packFile, file, 0 , 0); }
    public final int ShowPackFlash(String packFile, String file, boolean bCourse)         { return ShowPackFlash(packFile, file, 0 , 0, bCourse); }
    public final int ShowPackFlash(String packFile, String file, int nBegin, int nEnd)    { return ShowPackFlash(packFile, file, nBegin, nEnd, true); }
    public final int ShowPackFlash(String packFile, String file, int nBegin, int nEnd, boolean bCourse) {
        loadFlash(packFile, file, nBegin, nEnd, bCourse);
        return 0;
    }

    /**
     * Unlike ShowFlash and ShowPackFlash, this passes loadFlash's result back.
     */
    public final int doCreate(String packFile, String file, int nBegin, int nEnd, boolean bCourse) {
        return loadFlash(packFile, file, nBegin, nEnd, bCourse);
    }

    /**
     * May be called at any time; null restores the built-in handling in onBXCCmd and loadData.
     */
    public void setFlashClient(FlashClient flashClient) {
        this.flashClient = flashClient;
    }
}
