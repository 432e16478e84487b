package com.jalrevo.mlf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 此标签加在action方法上<br>
 * 例：
 * 
 * <pre>
 * &#064;RequestModule(value = 1)
 * public void test(TransRequest request,Transport transport){
 * }
 * </pre>
 * 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestModule {
	/** 请求码编号 */
	int value();

	/**
	 * Copied onto the ActionHandler at registration; an unset value gives "DEFAULT_WORK_THREAD".
	 */
	String excuteThreadType() default "DEFAULT_WORK_THREAD";
}
