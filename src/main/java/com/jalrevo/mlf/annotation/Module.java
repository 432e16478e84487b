package com.jalrevo.mlf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 此标签加在控制器类上<br>
 * 使用的时候需加上@Component 否则无法注册入spring中
 * 
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Module {
	/** 模块编号 */
	int value();

}
