/*
 * Declares the init, baseInit and afterInit hooks that an implementing manager provides.
 */
package com.jalrevo.mlf.domain;

/**
 * 管理接口
 *
 */
public interface IManager {

	/**
	 * 初始化数据
	 */
	public void init();

	public void baseInit();
	
	/**
	 * 初始化完成后执行的方法
	 */
	public void afterInit();

}
