/*
 * Groups three callback interfaces: a sink for HTTP reply strings, a row-click handler taking a
 * position, and a page-update observer.
 */
package com.evvinex.zhjs.activity.dygattend.help;

public class InterfaceClass {
	// post返回码接口
	public static interface DygHttpResult {
		public void result(String data);
	}

	// 控件单击接口
	public static interface DygAdapterClick {
		public void OnClick(int index);
	}

	public interface AppOverWatch {
		void update_attend_page();
	}
}
