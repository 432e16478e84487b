package com.jalrevo.mlf.annotation;

import com.jalrevo.mlf.timer.ITimerTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 此标签加在ITimerTask子类上<br>
 * 使用的时候需加上@Component否则无法注册入spring中
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TimerTask {
	/**
	 * timertask 名称
	 */
	String name();

	/** 等同于缺省 */
	Class<? extends ITimerTask> clazz() default ITimerTask.class;

}
