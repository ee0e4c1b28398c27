// Stand-in for the host's (BI server's) cache factory.
package bof.cache;

public class CacheBuilderFactory {

	private static final CacheBuilder builder = new CacheBuilder();

	public static CacheBuilder createCacheBuilder() {
		return builder;
	}
}
