// Stand-in for the host's (BI server's) resource that a catalogue node is created for: its id is the node's id.
package bof.repository;

public interface IEditableResource {

	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	String getAlias();

	void setAlias(String alias);

	String getDesc();

	void setDesc(String desc);
}
