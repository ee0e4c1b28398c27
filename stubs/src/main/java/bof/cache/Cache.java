// Stand-in for the host's (BI server's) named cache.
package bof.cache;

public interface Cache<K, V> {

	/** The value of the key, null when absent. */
	V get(K key);

	void put(K key, V value);

	void remove(K key);

	void clear();
}
