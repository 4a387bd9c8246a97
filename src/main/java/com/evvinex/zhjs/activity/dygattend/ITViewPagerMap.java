/*
 * A ViewPager whose child-scroll check lets AMap views keep horizontal drags; setCanScroll(false)
 * makes every child claim the drag, so swipes never change pages.
 */
package com.evvinex.zhjs.activity.dygattend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * 描述：重写viewpager,让高德地图控件自行处理滑动
 * 
 */
public class ITViewPagerMap extends ViewPager {// 重写了viewpager
	private boolean canScroll = true;

	public ITViewPagerMap(Context context) {
		super(context);
	}

	// xml配置文件会执行这个构造函数

	public ITViewPagerMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

		// Returning true tells ViewPager that a child will scroll, so the pager leaves the swipe
		// to that child.
		if (this.canScroll) {
			if (v.getClass().getName().contains("com.amap.api")) {
				return true;
			}
			return super.canScroll(v, checkV, dx, x, y);
		} else {
			return true;
		}

	}

}
