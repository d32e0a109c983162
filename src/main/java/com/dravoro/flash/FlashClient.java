package com.dravoro.flash;

import java.io.InputStream;

/**
 * Set by the host app on a flash view to get the page's commands and to answer its data
 * requests.
 */
public interface FlashClient {
	/**
	 * Gets every command that the page sends to bxccmd, in place of the view.
	 */
	void onBXCCmd(FlashViewBase view, String strCommand);

	/**
	 * The data for a URL path (with its query) asked of the local server, or null to have the
	 * file served.
	 */
	InputStream onLoadData(FlashViewBase view, String url);
}
