// Stand-in for the host's (BI server's) JSON array, json-lib 1.x style; parsing and quoting hand on to json-lib 2.4.
package bof.net.sf.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONException;

/** Keeps its elements as given; see JSONObject. */
public class JSONArray {

	final List<Object> list = new ArrayList<Object>();

	public JSONArray() {
	}

	public JSONArray(String text) {
		list.addAll(fromString(text).list);
	}

	public static JSONArray fromString(String text) {
		return (JSONArray) JSONObject.wrap(net.sf.json.JSONArray.fromObject(text));
	}

	public static JSONArray fromCollection(Collection<?> c) {
		JSONArray a = new JSONArray();
		for (Object o : c) {
			a.put(o);
		}
		return a;
	}

	/** The elements as Java values: arrays become lists, objects maps. */
	@SuppressWarnings({ "rawtypes" })
	public static List toList(JSONArray array) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : array.list) {
			l.add(toJava(o));
		}
		return l;
	}

	private static Object toJava(Object o) {
		if (o instanceof JSONArray) {
			return toList((JSONArray) o);
		}
		if (o instanceof JSONObject) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((JSONObject) o).map.entrySet()) {
				m.put(e.getKey(), toJava(e.getValue()));
			}
			return m;
		}
		return o;
	}

	public JSONArray put(Object value) {
		list.add(JSONObject.toValue(value));
		return this;
	}

	public int length() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public String getString(int i) {
		return String.valueOf(list.get(i));
	}

	public JSONObject getJSONObject(int i) {
		Object v = list.get(i);
		if (v instanceof JSONObject) {
			return (JSONObject) v;
		}
		throw new JSONException("JSONArray[" + i + "] is not a JSONObject.");
	}

	public JSONArray getJSONArray(int i) {
		Object v = list.get(i);
		if (v instanceof JSONArray) {
			return (JSONArray) v;
		}
		throw new JSONException("JSONArray[" + i + "] is not a JSONArray.");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (Object o : list) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(JSONObject.text(o));
		}
		return sb.append(']').toString();
	}
}
