package com.evvinex.zhjs.view.timechoose;

/**
 * WheelView的滚动监听接口
 *
 */
public interface OnWheelScrollListener {
	/**
	 * 当滚动开始时调用
	 * 
	 * @param wheel
	 *            滚动的WheelView
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 当滚动结束时调用
	 * 
	 * @param wheel
	 *            滚动的WheelView
	 */
	void onScrollingFinished(WheelView wheel);
}
