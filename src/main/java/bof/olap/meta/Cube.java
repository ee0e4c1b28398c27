/*
 * Represents a cube together with its owning data source and its dimensions, and takes equality
 * and hashing from the id inherited from OlapResource.
 */
package bof.olap.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A cube of a data source (t_ap_cube). Cubes are equal when their ids are.
 */
public class Cube extends OlapResource {
	private OlapDataSource dataSource;
	private List<Dimension> dims = new ArrayList<Dimension>();

	public OlapDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(OlapDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<Dimension> getDims() {
		return dims;
	}

	public void setDims(List<Dimension> dims) {
		this.dims = dims;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A cube whose id is null equals only itself, and hashCode matches this by using the
		// identity hash, so two unsaved cubes stay distinct in a HashSet.
		return obj instanceof Cube && getId() != null && getId().equals(((Cube) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}
}
