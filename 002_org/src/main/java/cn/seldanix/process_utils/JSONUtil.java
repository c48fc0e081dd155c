package cn.seldanix.process_utils;

public class JSONUtil {
	/**
	 * Escapes text (a JSON string) for use inside a single-quoted JavaScript string literal of
	 * an evaluated call: backslash, quote and line breaks.
	 */
	public static String encodeEvalFuncParams(String params) {
		return params.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
				.replace("\r", "\\r");
	}
}
