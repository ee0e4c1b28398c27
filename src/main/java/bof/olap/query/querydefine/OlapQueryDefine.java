package bof.olap.query.querydefine;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a query: one axis define per query axis (index = axis ordinal) and the dice (null
 * when nothing is on the slicer).
 */
public class OlapQueryDefine {
	private List<OlapQueryAxisDefine> axisList = new ArrayList<OlapQueryAxisDefine>();
	private OlapQueryAxisDefine dice;

	public List<OlapQueryAxisDefine> getAxisList() {
		return axisList;
	}

	public void setAxisList(List<OlapQueryAxisDefine> axisList) {
		this.axisList = axisList;
	}

	public OlapQueryAxisDefine getDice() {
		return dice;
	}

	public void setDice(OlapQueryAxisDefine dice) {
		this.dice = dice;
	}
}
