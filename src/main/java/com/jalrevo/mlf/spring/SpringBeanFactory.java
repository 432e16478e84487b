package com.jalrevo.mlf.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Holds the Spring context, built by scanning base.package for @Component classes.
 */
public class SpringBeanFactory {

	private static ApplicationContext context;

	/**
	 * @param basePackage one package or a comma-separated list
	 */
	public static void init(String basePackage) {
		context = new AnnotationConfigApplicationContext(basePackage.split("\\s*,\\s*"));
	}

	public static ApplicationContext getContext() {
		return context;
	}
}
