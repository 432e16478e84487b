package com.EvdaVio;

public class EvdaVio {

	/**
	 * Turns the text of a command parameter into the Java value of its type (int, long, short,
	 * byte, float, double, boolean, char or String). Text that does not parse throws.
	 */
	public static Object parseParam(String type, String value) {
		switch (type.trim().toLowerCase()) {
		case "int":
		case "integer":
			return Integer.parseInt(value.trim());
		case "long":
			return Long.parseLong(value.trim());
		case "short":
			return Short.parseShort(value.trim());
		case "byte":
			return Byte.parseByte(value.trim());
		case "float":
			return Float.parseFloat(value.trim());
		case "double":
			return Double.parseDouble(value.trim());
		case "boolean":
			if ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
				return Boolean.parseBoolean(value.trim());
			}
			throw new IllegalArgumentException("not a boolean: " + value);
		case "char":
			if (value.length() != 1) {
				throw new IllegalArgumentException("not a char: " + value);
			}
			return value.charAt(0);
		case "string":
			return value;
		default:
			throw new IllegalArgumentException("unknown parameter type: " + type);
		}
	}
}
