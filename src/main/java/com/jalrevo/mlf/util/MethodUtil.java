/*
 * Carries a call on a manager as data and later runs it by reflection: invoke finds the manager by
 * name, then runs the first public method with that name whose parameter count and types fit the
 * stored values.
 */
package com.jalrevo.mlf.util;

import com.jalrevo.mlf.domain.IManager;
import com.jalrevo.mlf.manager.SuperManager;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public class MethodUtil {

	/**
	 * A call of a manager's method, carried by a local packet (Packet.buildLocalPacket).
	 */
	public static class LocalMethod {
		private final String managerName;
		private final String methodName;
		private final Object[] params;

		public LocalMethod(String managerName, String methodName, Object[] params) {
			this.managerName = managerName;
			this.methodName = methodName;
			// A null array becomes an empty one, so accepts can read its length and a method with
			// no parameters matches.
			this.params = params == null ? new Object[0] : params;
		}

		public String getManagerName() {
			return managerName;
		}

		public String getMethodName() {
			return methodName;
		}

		public Object[] getParams() {
			return params;
		}

		@Override
		public String toString() {
			return managerName + "." + methodName;
		}
	}

	/**
	 * Runs the call on SuperManager.getManager(managerName): the public method of that name whose
	 * parameters take the given values. Returns what the method returns.
	 */
	public static Object invoke(LocalMethod localMethod) throws Exception {
		IManager manager = SuperManager.getManager(localMethod.getManagerName());
		if (manager == null) {
			throw new IllegalArgumentException("Manager[" + localMethod.getManagerName() + "]不存在");
		}
		Object[] params = localMethod.getParams();
		// getMethods lists in no set order, so when two overloads both accept the values, either
		// may run; an exception thrown by the method arrives wrapped in InvocationTargetException.
		for (Method method : manager.getClass().getMethods()) {
			if (method.getName().equals(localMethod.getMethodName()) && accepts(method.getParameterTypes(), params)) {
				return method.invoke(manager, params);
			}
		}
		throw new NoSuchMethodException(localMethod + " 不存在");
	}

	private static boolean accepts(Class<?>[] types, Object[] params) {
		if (types.length != params.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// wrap turns a primitive into its box, so an Integer 5 fits int but not long, because
			// no widening is done.
			Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
			// A null fits any reference parameter but never a primitive one.
			if (params[i] == null ? types[i].isPrimitive() : !type.isInstance(params[i])) {
				return false;
			}
		}
		return true;
	}
}
