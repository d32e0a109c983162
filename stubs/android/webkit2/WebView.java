// Stand-in for the device's own android.webkit2.WebView, which no registry serves: it is the
// platform WebView under another name, with the constructors FlashView2 calls.
package android.webkit2;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {
	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebView(Context context) {
		super(context);
	}
}
