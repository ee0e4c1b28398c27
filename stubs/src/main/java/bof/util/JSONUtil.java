// Stand-in for the host's (BI server's) JSON-to-bean converter.
package bof.util;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JSONUtil {

	/**
	 * A new rootClass bean with the JSON's keys set through its setters; JSON arrays fill list properties with
	 * elementClass beans (or plain values), nested objects become beans of the property's type.
	 */
	public static Object jsonToObject(JSONObject json, Class<?> rootClass, Class<?> elementClass)
			throws IllegalAccessException {
		return toBean((Map<?, ?>) JSONArray.toList(new JSONArray().put(json)).get(0), rootClass, elementClass);
	}

	private static Object toBean(Map<?, ?> map, Class<?> type, Class<?> elementClass) throws IllegalAccessException {
		Object bean;
		BeanInfo info;
		try {
			bean = type.getDeclaredConstructor().newInstance();
			info = Introspector.getBeanInfo(type);
		} catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IntrospectionException e) {
			throw new IllegalArgumentException("cannot create " + type.getName(), e);
		}
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			Method setter = pd.getWriteMethod();
			if (setter == null || !map.containsKey(pd.getName())) {
				continue;
			}
			Object value = convert(map.get(pd.getName()), pd.getPropertyType(), elementClass);
			if (value == null && pd.getPropertyType().isPrimitive()) {
				continue;
			}
			try {
				setter.invoke(bean, value);
			} catch (InvocationTargetException e) {
				throw new IllegalArgumentException("cannot set " + pd.getName(), e.getCause());
			}
		}
		return bean;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object v, Class<?> type, Class<?> elementClass) throws IllegalAccessException {
		if (v == null) {
			return null;
		}
		if (v instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object e : (List<?>) v) {
				list.add(convert(e, elementClass, elementClass));
			}
			if (type.isArray()) {
				Object array = Array.newInstance(type.getComponentType(), list.size());
				for (int i = 0; i < list.size(); i++) {
					Array.set(array, i, list.get(i));
				}
				return array;
			}
			return Collection.class.isAssignableFrom(type) || type == Object.class ? list : null;
		}
		if (v instanceof Map) {
			return type.isAssignableFrom(Map.class) ? v : toBean((Map<?, ?>) v, type, elementClass);
		}
		String s = v.toString();
		if (type == String.class || type == Object.class) {
			return type == String.class ? s : v;
		}
		if (type == int.class || type == Integer.class) {
			return (int) Double.parseDouble(s);
		}
		if (type == long.class || type == Long.class) {
			return (long) Double.parseDouble(s);
		}
		if (type == double.class || type == Double.class) {
			return Double.parseDouble(s);
		}
		if (type == float.class || type == Float.class) {
			return Float.parseFloat(s);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(s);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, s);
		}
		return null;
	}
}
