/*
 * A named scope of DependentValue objects with an optional parent. lookup searches its own map and
 * then the parent chain, and the root throws IllegalArgumentException for an unknown key.
 * invokeAndStore resolves argument names to their current values and calls the method
 * reflectively. Checked reflection failures are wrapped in RuntimeException.
 */
package app.ui.actions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ValueContext {

	private ValueContext parent;
	private Map<String, DependentValue> values;

	public ValueContext(ValueContext parent) {
		this.parent = parent;
		this.values = new HashMap<String, DependentValue>();
	}

	public void addValues(Map<String, DependentValue> vals) {
		// Keys already present are replaced by the new values.
		values.putAll(vals);
	}

	public DependentValue lookup(String key) {
		DependentValue result = values.get(key);
		if (result == null) {
			if (parent != null) {
				return parent.lookup(key);
			}
			else {
				throw new IllegalArgumentException("Unknown key " + key);
			}
		}
		return result;
	}

	public void invokeAndStore(Object target, Method method, String[] argNames) {
		Object result = invokeMethod(target, method, argNames);
		store(result);
	}

	private void store(Object result) {
		// the result is currently not kept
	}

	private Object invokeMethod(Object target, Method method, String[] argNames) {
		try {
			// The resolved values must match the method's parameters in count and type; a
			// mismatch, or null for a primitive, makes invoke throw IllegalArgumentException,
			// which is not wrapped.
			return method.invoke(target, resolveArgs(argNames));
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private Object[] resolveArgs(String[] argNames) {
		Object[] result = new Object[argNames.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = resolveValue(argNames[i]);
		}
		return result;
	}

	private Object resolveValue(String argName) {
		DependentValue val = lookup(argName);
		return val == null ? null : val.getValue();
	}

}
