/*
 * Runtime type annotation that carries one or more template file names, an isMap flag defaulting
 * to false and a sort value defaulting to 3.
 */
package com.jalrevo.mlf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value= {ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlTemplate {
	/**文件名*/
	public String [] template();
	/**
	 * 默认false，是否封装为List<br>
	 * 如果为List 则标签头标签<br>
	 */
	public boolean isMap() default false;
	public int sort() default 3;
}
