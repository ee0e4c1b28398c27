// Replaces JPivot: a result axis (also names an axis by ordinal for XMLA_PlaceMembers.setQueryAxis).
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Position;

public class XMLA_Axis implements Axis {
	private final int ordinal;
	final List<Position> positions = new ArrayList<Position>();

	public XMLA_Axis(int ordinal, String name) {
		this.ordinal = ordinal;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public List<Position> getPositions() {
		return positions;
	}
}
