package com.dravoro.flash;

import android.view.View;

/**
 * Consumes every long click on a view, so the WebView shows no selection or menu.
 */
final class DisableLongClick implements View.OnLongClickListener {
	DisableLongClick(View view) {
		view.setOnLongClickListener(this);
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true marks the long click as handled.
		return true;
	}
}
