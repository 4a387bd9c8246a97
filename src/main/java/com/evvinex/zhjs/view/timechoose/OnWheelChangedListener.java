package com.evvinex.zhjs.view.timechoose;

/**
 * 当WheelView变化时的监听器接口
 * 
 */
public interface OnWheelChangedListener {
	/**
	 * 回调方法，当滚动WheelView时，会调用此方法
	 * 
	 * @param wheel
	 *            WheelView对象
	 * @param oldValue
	 *            旧的索引
	 * @param newValue
	 *            新的索引
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
