// Stand-in for the host's (BI server's) id generator.
package bof.util;

import java.util.UUID;

public class UUIDGenerator {

	/** A new unique id, 32 hex digits. */
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
