// Stand-in for the host's resource reference result (BI server): the ids a resource uses, its content and path.
package bof.metadata.assist;

import java.util.List;

public class RefResource {
	private final List<String> referencedIds;

	private final String content, path;

	public RefResource(List<String> referencedIds, String content, String path) {
		this.referencedIds = referencedIds;
		this.content = content;
		this.path = path;
	}

	public List<String> getReferencedIds() {
		return referencedIds;
	}

	public String getContent() {
		return content;
	}

	public String getPath() {
		return path;
	}
}
