// Stand-in for the host's (BI server's) cache builder: in-memory caches kept by name.
package bof.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheBuilder {

	private static final Map<String, Cache<?, ?>> caches = new HashMap<String, Cache<?, ?>>();

	/** The cache of that name, created empty on first use. */
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> createCache(String name) {
		synchronized (caches) {
			Cache<K, V> cache = (Cache<K, V>) caches.get(name);
			if (cache == null) {
				cache = new MapCache<K, V>();
				caches.put(name, cache);
			}
			return cache;
		}
	}

	/** Empties the cache of that name; an unknown name is ignored. */
	public void clearCacheByName(String name) {
		Cache<?, ?> cache;
		synchronized (caches) {
			cache = caches.get(name);
		}
		if (cache != null) {
			cache.clear();
		}
	}

	private static class MapCache<K, V> implements Cache<K, V> {

		private final Map<K, V> map = new HashMap<K, V>();

		public synchronized V get(K key) {
			return map.get(key);
		}

		public synchronized void put(K key, V value) {
			map.put(key, value);
		}

		public synchronized void remove(K key) {
			map.remove(key);
		}

		public synchronized void clear() {
			map.clear();
		}
	}
}
