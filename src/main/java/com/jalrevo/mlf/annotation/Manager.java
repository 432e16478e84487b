package com.jalrevo.mlf.annotation;

import com.jalrevo.mlf.domain.IManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 此标签加在IManager子类上<br>
 * 使用的时候需加上@Component 否则无法注册入spring中
 * 
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Manager {
	/**
	 * manager 名称，用于获取
	 * @return
	 */
	String name();
	/**
	 * 等同于缺省
	 */
	Class<? extends IManager> clazz() default IManager.class;
}
