/*
 * ShowToast logs the reason, keeps the context and text in fields and posts message 1 to a handler
 * that shows a short toast from them; GetHandlerMsg builds a Message carrying a string under
 * "data" for other handlers.
 */
package com.evvinex.zhjs.activity.dygattend.help;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class ToastHelp {
	private String text;
	private Context context;

	public void ShowToast(Context in_context, String in_text, String reason) {
		Log.e("", "打印信息:" + reason);
		context = in_context;
		text = in_text;
		// The handler reads the fields only when it runs, so two quick calls both show the later
		// text.
		handler.sendEmptyMessage(1);
	}

	// 显示提示
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				try {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				} catch (Exception err) {
					err.printStackTrace();
				}

			}
		}

	};

	public static Message GetHandlerMsg(String data, int whatCode) {
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		Message message = new Message();
		message.setData(bundle);
		message.what = whatCode;
		return message;
	}
}
