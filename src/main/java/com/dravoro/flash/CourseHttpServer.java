/*
 * Runs a loopback HTTP server that the WebView loads course files from and sends page commands to.
 * init binds a free port, start runs the accept loop on its own thread, and each accepted socket
 * is answered on a new thread and then closed. stop closes the server socket and joins the loop
 * thread, so init must come before start and getPort. A request named bxccmd is posted to the
 * callback on the main looper. Any other request is first offered to loadData; if that returns
 * null, a file under the web root is served, with ASSERTS_ names taken from the app assets and all
 * other files read through BfhFileInputStream so that the BFH header is left out.
 */
package com.dravoro.flash;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * HTTP server on 127.0.0.1 that serves the files under the web root to the WebView, passes the
 * page's bxccmd commands to the view and asks the view for data first. Each connection gets one
 * GET, one answer, and is closed.
 */
final class CourseHttpServer implements Runnable {
	private static final String TAG = "CourseHttpServer";
	private static final String COMMAND = "bxccmd";
	private static final String ASSETS = "ASSERTS_";

	private final Context mContext;
	private final Callback mCallback;
	private final Handler mMainHandler;
	private ServerSocket mServerSocket;
	private Thread mThread;
	/**
	 * This is volatile because the main thread sets it while request threads read it; an empty
	 * root turns off file serving entirely.
	 */
	private volatile String mWebRoot = "";

	public interface Callback {
		void onBXCCmd(String strCommand);

		InputStream loadData(String url);
	}

	CourseHttpServer(Context context, Callback callback) {
		mContext = context;
		mCallback = callback;
		mMainHandler = new Handler(context.getMainLooper());
	}

	public void init() {
		try {
			// Port 0 lets the system pick a free port, and a backlog of 0 means the default
			// backlog is used.
			mServerSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void start() {
		mThread = new Thread(this, TAG);
		mThread.start();
	}

	public void stop() {
		try {
			// Closing the server socket makes the blocked accept() throw, which ends the loop in
			// run, so join can then return.
			mServerSocket.close();
			// The port is released once the thread has left accept().
			mThread.join();
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	public void setWebRoot(String root) {
		mWebRoot = root;
	}

	@Override
	public void run() {
		while (!mServerSocket.isClosed()) {
			try {
				final Socket socket = mServerSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						answer(socket);
					}
				}, TAG).start();
			} catch (IOException e) {
				// The socket was closed by stop().
			}
		}
	}

	private void answer(Socket socket) {
		try {
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// For a request line such as "GET /a.swf?x HTTP/1.1" this takes the second token. A
			// line with no space, or no line at all, throws here, and the catch below closes only
			// this connection.
			String target = request.readLine().split(" ")[1];
			// readLine returns null at end of stream, and TextUtils.isEmpty(null) is true, so a
			// truncated request also ends this loop.
			while (!TextUtils.isEmpty(request.readLine())) {
				// The headers are read and left unused.
			}
			int nQuery = target.indexOf('?');
			// Only the path is decoded; the query is passed on raw. For example,
			// "/d/p.zip%3Cu/a.swf?id=1" gives the path "/d/p.zip<u/a.swf", the query "id=1" and
			// the name "a.swf".
			String path = Uri.decode(nQuery < 0 ? target : target.substring(0, nQuery));
			String query = nQuery < 0 ? null : target.substring(nQuery + 1);
			String name = path.substring(path.lastIndexOf('/') + 1);
			OutputStream out = socket.getOutputStream();

			if (name.equals(COMMAND)) {
				final String strCommand = query;
				// The callback runs on the main looper, and the empty 200 is sent without waiting
				// for it.
				mMainHandler.post(new Runnable() {
					public void run() {
						mCallback.onBXCCmd(strCommand);
					}
				});
				writeHead(out, "200 OK", "Content-Length: 0");
				return;
			}
			InputStream data = mCallback.loadData(query == null ? path : path + '?' + query);
			String root = mWebRoot;
			// The prefix check keeps paths outside the web root unserved, including ASSERTS_
			// names, which are only looked up for paths under the root.
			if (data == null && root.length() > 0 && path.startsWith(root)) {
				try {
					if (name.startsWith(ASSETS)) {
						data = mContext.getAssets().open(name.substring(ASSETS.length()));
					} else {
						data = new BfhFileInputStream(path);
					}
				} catch (IOException e) {
					// No such file: answered 404.
				}
			}
			if (data == null) {
				writeHead(out, "404 Not Found", "Content-Length: 0");
				return;
			}
			// No Content-Length header is sent, so the body ends when the socket is closed in
			// finally.
			writeHead(out, "200 OK", "Content-Type: " + contentType(name));
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = data.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				data.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "request failed", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void writeHead(OutputStream out, String status, String header) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\n" + header + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
	}

	private static String contentType(String name) {
		if (name.endsWith(".swf")) {
			return "application/x-shockwave-flash";
		}
		if (name.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}
}
