package bof.olap.expression;

/**
 * One item of an expression as the client's expression editor shows it (see
 * OlapQueryService.getExprNodeSequence).
 */
public class NodeData {
	/** BR, TEXT, PARAM, OLAP_PARAM, CUSTOMMEMBER, NAMEDSET, FUNCTION, FUNCTION_LB, FUNCTION_RB or USER_PROPERTY. */
	private String type;
	private String id;
	private String name;
	private String label;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
