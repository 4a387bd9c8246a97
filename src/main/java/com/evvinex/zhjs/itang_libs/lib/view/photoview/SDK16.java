/*
 * Calls View.postOnAnimation, which is marked as targeting API level 16.
 */
package com.evvinex.zhjs.itang_libs.lib.view.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
