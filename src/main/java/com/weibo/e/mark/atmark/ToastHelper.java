/*
 * Builds and shows a custom toast from its public fields. makeText fills type and message, and
 * callers may set permanent or duration. show inflates the layout, picks the spinner and text
 * color by type, and keeps the Toast for hide.
 */
package com.weibo.e.mark.atmark;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's toast: a message with a type (2 success, 3 failure, 4 progress, shown with a spinner).
 * A permanent one stays up until hide().
 */
public class ToastHelper {
	/**
	 * 0 by default: no spinner and white text; only 4 shows the spinner.
	 */
	public int type = 0;
	public boolean permanent = false;
	public int duration = Toast.LENGTH_SHORT;
	public String message = "";
	private final Context context;
	private Toast toast;

	public ToastHelper(Context context) {
		this.context = context;
	}

	public static ToastHelper makeText(Context context, String message) {
		return makeText(context, 0, message);
	}

	public static ToastHelper makeText(Context context, int type, String message) {
		ToastHelper t = new ToastHelper(context);
		t.type = type;
		t.message = message;
		return t;
	}

	public ToastHelper show() {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_progress_text, null);
		view.findViewById(R.id.toast_progressbar).setVisibility(type == 4 ? View.VISIBLE : View.GONE);
		TextView text = (TextView) view.findViewById(R.id.toast_textview);
		text.setText(message);
		text.setTextColor(type == 2 ? Color.GREEN : type == 3 ? Color.RED : Color.WHITE);
		// A new Toast each call replaces the kept one, so hide cancels only the latest; hide
		// before any show does nothing.
		toast = new Toast(context);
		toast.setView(view);
		// permanent picks LENGTH_LONG and overrides duration.
		toast.setDuration(permanent ? Toast.LENGTH_LONG : duration);
		toast.show();
		return this;
	}

	public void hide() {
		if (toast != null) {
			toast.cancel();
		}
	}
}
