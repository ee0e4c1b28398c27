// Stand-in for the host's (BI server's) JSON object, json-lib 1.x style; parsing and quoting hand on to json-lib 2.4.
package bof.net.sf.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONNull;
import net.sf.json.util.JSONUtils;

/**
 * Keeps its values as given (String, Number, Boolean, JSONObject, JSONArray or null). Unlike json-lib 2.x, a
 * String value that looks like JSON (an MDX set "{...}", a unique name "[A].[B]") stays a String.
 */
public class JSONObject {

	final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject() {
	}

	public static JSONObject fromString(String text) {
		return (JSONObject) wrap(net.sf.json.JSONObject.fromObject(text));
	}

	public JSONObject put(String key, Object value) {
		map.put(key, toValue(value));
		return this;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public String getString(String key) {
		return String.valueOf(value(key));
	}

	public boolean getBoolean(String key) {
		Object v = value(key);
		if (v instanceof Boolean || "true".equalsIgnoreCase(v.toString()) || "false".equalsIgnoreCase(v.toString())) {
			return Boolean.parseBoolean(v.toString());
		}
		throw new JSONException("JSONObject[\"" + key + "\"] is not a Boolean.");
	}

	public int getInt(String key) {
		Object v = value(key);
		return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(v.toString());
	}

	public JSONArray getJSONArray(String key) {
		Object v = value(key);
		if (v instanceof JSONArray) {
			return (JSONArray) v;
		}
		throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONArray.");
	}

	private Object value(String key) {
		if (!map.containsKey(key)) {
			throw new JSONException("JSONObject[\"" + key + "\"] not found.");
		}
		return map.get(key);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(JSONUtils.quote(e.getKey())).append(':').append(text(e.getValue()));
		}
		return sb.append('}').toString();
	}

	/** The JSON text of a value. */
	static String text(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof String) {
			return JSONUtils.quote((String) v);
		}
		if (v instanceof Number) {
			return JSONUtils.numberToString((Number) v);
		}
		return v.toString();
	}

	/** A json-lib value as one of ours. */
	static Object wrap(Object v) {
		if (v instanceof net.sf.json.JSONObject) {
			if (((net.sf.json.JSONObject) v).isNullObject()) {
				return null;
			}
			JSONObject o = new JSONObject();
			for (Iterator<?> it = ((net.sf.json.JSONObject) v).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
				o.map.put(e.getKey().toString(), wrap(e.getValue()));
			}
			return o;
		}
		if (v instanceof net.sf.json.JSONArray) {
			JSONArray a = new JSONArray();
			for (Object e : (net.sf.json.JSONArray) v) {
				a.list.add(wrap(e));
			}
			return a;
		}
		// json-lib keeps the string "null" quoted, apart from JSON null
		return v instanceof JSONNull ? null : "\"null\"".equals(v) ? "null" : v;
	}

	/** A Java value as a JSON value: collections, arrays and maps element by element, beans through json-lib. */
	static Object toValue(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof JSONObject
				|| v instanceof JSONArray) {
			return v;
		}
		if (v instanceof Character || v instanceof Enum) {
			return v.toString();
		}
		if (v instanceof Collection) {
			return JSONArray.fromCollection((Collection<?>) v);
		}
		if (v.getClass().isArray()) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < Array.getLength(v); i++) {
				a.put(Array.get(v, i));
			}
			return a;
		}
		if (v instanceof Map) {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				o.put(String.valueOf(e.getKey()), e.getValue());
			}
			return o;
		}
		return wrap(net.sf.json.JSONObject.fromObject(v));
	}
}
