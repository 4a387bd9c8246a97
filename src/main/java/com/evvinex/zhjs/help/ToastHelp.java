/*
 * Shows a short toast through a Handler and logs a separate debug text. ShowToast stores the
 * context and text in fields and then sends message 1. The handler reads those fields when the
 * message runs.
 */
package com.evvinex.zhjs.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ToastHelp {

	/**
	 * Read by the handler later, so a second ShowToast before the first message runs makes both
	 * toasts show the latest text.
	 */
	private String toastText;
	private Context context;

	/**
	 * Only toast is shown; logText goes to the debug log. The message is handled on the thread that
	 * created this object.
	 */
	public void ShowToast(Context context, String toast, String logText) {
		Utils.logDebug(context.getClass(), "Toast info：" + logText);
		this.context = context;
		toastText = toast;
		handler.sendEmptyMessage(1);
	}

	// 通过Handler显示toast
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					Toast.makeText(context, toastText, Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					// Exceptions from makeText or show are only printed.
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Puts text under the bundle key "data" with the given what code; the message is returned
	 * without being sent.
	 */
	public static Message GetHandlerMsg(String text, int what) {
		Bundle bundle = new Bundle();
		bundle.putString("data", text);
		Message msg = new Message();
		msg.setData(bundle);
		msg.what = what;
		return msg;
	}

}
