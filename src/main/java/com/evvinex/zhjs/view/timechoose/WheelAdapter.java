package com.evvinex.zhjs.view.timechoose;

/**
 * 定义在WheelView中使用的适配器接口
 *
 */
public interface WheelAdapter {
	/**
	 * 返回可用项目的数量
	 * 
	 * @return 项目的数量
	 */
	public int getItemsCount();

	/*
	 * 返回项目。0为第一项
	 */
	public String getItem(int index);

	/**
	 * 获取最大项的长度
	 * 
	 * @return 最大项的长度
	 */
	public int getMaximumLength();
}
