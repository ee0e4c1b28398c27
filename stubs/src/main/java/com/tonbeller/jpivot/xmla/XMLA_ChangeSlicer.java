// Replaces JPivot: base of the slicer extension (the module's PlaceExpressionsOnDice does the work).
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.core.ExtensionSupport;

public class XMLA_ChangeSlicer extends ExtensionSupport {
	public XMLA_ChangeSlicer() {
		setId("changeSlicer");
	}
}
