package net.daum.mf.report.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * Calls a class's public static no-arg getters (getX / isX) and lists "name=result" lines, sorted by name.
 */
public final class MethodRetrieverUtil {

	private MethodRetrieverUtil() {
	}

	public static String getMethodAndResults(Class<?> clazz) {
		Map<String, Object> results = new TreeMap<String, Object>();
		for (Method method : clazz.getMethods()) {
			String name = method.getName();
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0
					&& method.getReturnType() != void.class && (name.startsWith("get") || name.startsWith("is"))) {
				try {
					results.put(name, method.invoke(null));
				} catch (Exception e) {
					// a getter that fails is left out
				}
			}
		}
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, Object> entry : results.entrySet()) {
			result.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return result.toString();
	}
}
