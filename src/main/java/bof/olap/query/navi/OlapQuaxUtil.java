package bof.olap.query.navi;

import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Model;

import java.lang.reflect.Array;

/**
 * Helpers on the quaxes (query axes) of a model.
 */
public class OlapQuaxUtil {

	private OlapQuaxUtil() {
	}

	/**
	 * Drops the axis of the ordinal from the parsed query and its quax from the query adapter, so
	 * both keep the same length (the inverse of appending an axis). The caller fires the model
	 * change.
	 */
	public static void removeQuax(int axisOrdinal, XMLA_Model model) {
		QueryAxis[] axes = model.getPQuery().getAxes();
		if (axisOrdinal < axes.length) {
			QueryAxis[] newAxes = new QueryAxis[axes.length - 1];
			for (int i = 0, j = 0; i < axes.length; i++) {
				if (i != axisOrdinal)
					newAxes[j++] = axes[i];
			}
			model.getPQuery().setAxes(newAxes);
		}
		Quax[] quaxes = model.getQueryAdapter().getQuaxes();
		if (axisOrdinal < quaxes.length) {
			// same array type as the adapter's (callers cast it to XMLA_Quax[])
			Quax[] newQuaxes = (Quax[]) Array.newInstance(quaxes.getClass().getComponentType(), quaxes.length - 1);
			for (int i = 0, j = 0; i < quaxes.length; i++) {
				if (i != axisOrdinal)
					newQuaxes[j++] = quaxes[i];
			}
			model.getQueryAdapter().setQuaxes(newQuaxes);
		}
	}
}
