/*
 * Finds the classes that carry a given annotation by scanning the class files under one or more
 * packages with Spring's classpath scanner, then loading each class it finds.
 */
package com.jalrevo.mlf.util;

import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

public class ClassScanUtil {

	/**
	 * The concrete classes under basePackage (a comma-separated list too) that carry the
	 * annotation.
	 */
	public static Set<Class<?>> getAnnotationClasses(String basePackage, Class<? extends Annotation> annotation) {
		// false turns off the default component filters, so only the annotation filter below
		// selects classes.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
		// Keeps scan order and drops a class found twice when listed packages overlap.
		Set<Class<?>> classes = new LinkedHashSet<>();
		for (String pkg : basePackage.split(",")) {
			for (BeanDefinition bd : scanner.findCandidateComponents(pkg.trim())) {
				// An unloadable class name throws IllegalArgumentException.
				classes.add(ClassUtils.resolveClassName(bd.getBeanClassName(), ClassScanUtil.class.getClassLoader()));
			}
		}
		return classes;
	}
}
