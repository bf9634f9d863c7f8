/*
 * Reflection helpers over a class hierarchy: getAllFields hands off to ReflectionAnnotated, while
 * getMethod walks the superclasses itself.
 */
package vn.com.welrinix.library.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import vn.com.welrinix.library.data.mapping.ReflectionAnnotated;

public class ClassUtils {

	/**
	 * The non-final fields of the class and its superclasses, a subclass field hiding a
	 * same-named one above it.
	 */
	public static Field[] getAllFields(Class<?> clss) {
		return ReflectionAnnotated.getAllFields(clss);
	}

	/**
	 * The method declared by the class or its nearest superclass, or null when there is none.
	 */
	public static Method getMethod(Class<?> clss, String name, Class<?>... params) {
		// getDeclaredMethod also sees private methods, but only those of one class, so the loop
		// climbs the superclasses up to Object; parameter types must match exactly, and interfaces
		// are not searched.
		for (Class<?> c = clss; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, params);
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}
}
