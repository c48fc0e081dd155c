/*
 * Finds a method by name and parameter types on a class or its superclasses, makes it accessible
 * and caches it under a string key. It then calls it on the stored instance. Callers get the
 * Method from getMethod and pass it to invoke.
 */
package cn.seldanix.process_utils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ReflectionMethodInvoker {

	public static final String TAG = "ReflectionMethodInvoker";
	private static final int MAX_TEST_DEPTH = 5;
	/**
	 * Keys are the method name followed by "_" and each parameter class name, e.g.
	 * "foo_int_java.lang.String", so overloads get separate entries.
	 */
	HashMap<String, Method> mMethodsMap = new HashMap<String, Method>();
	Class<?> mClassType;
	Object mClassInstance;

	
	public ReflectionMethodInvoker(Class<?> clazz_type, Object clazz_instance) {
		mClassType = clazz_type;
		mClassInstance = clazz_instance;
	}

	public final Method getMethod(String method_name, Class<?>... paramter_clazz) throws Exception {
		StringBuilder method_map_key = new StringBuilder();
		method_map_key.append(method_name);
		if (paramter_clazz != null && paramter_clazz.length > 0) {
			int cnt = 0;
			for (Class<?> v : paramter_clazz) {
				method_map_key.append("_");
				method_map_key.append(v.getName());
				cnt++;
			}
		}
		String key = method_map_key.toString();
		Class<?> testing_class = mClassType;
		Method invoke_method = mMethodsMap.get(key);
		if (invoke_method == null) {
			// With MAX_TEST_DEPTH of 5, mClassType and at most four superclasses are tried before
			// giving up.
			int testing_depth = 0;
			// Search the class and its superclasses, up to MAX_TEST_DEPTH levels
			do {
				invoke_method = null;
				try{
					// getDeclaredMethod sees private methods but not inherited ones, which is why
					// the loop walks up the superclasses itself.
					invoke_method = testing_class.getDeclaredMethod(method_name, paramter_clazz);
				}catch (NoSuchMethodException e) {
				}

				if( invoke_method == null) {
					testing_class = testing_class.getSuperclass();
					testing_depth++;
				}
			} while ((invoke_method == null && testing_class != null && testing_depth < MAX_TEST_DEPTH ));

			if (invoke_method == null) {
				throw new Exception("NO FOUND method");
			}
			// Needed so private or protected methods found above can be invoked without
			// IllegalAccessException.
			invoke_method.setAccessible(true);
			mMethodsMap.put(key, invoke_method);
		}
		return invoke_method;
	}

	/**
	 * mClassInstance may be null only for static methods, per Method.invoke.
	 */
	public final Object invoke(Method method, Object... parameter) throws Exception {
		return method.invoke(mClassInstance,parameter);
	}

	public final Object getTargetInstance() {
		return mClassInstance;
	}
}
