/*
 * Data source persistence using only the inherited AbstractDAO operations on the metadata DAO
 * module.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

/**
 * OLAP数据源DAO
 */
public class OlapDataSourceDAO extends AbstractDAO<OlapDataSource,String> {

	OlapDataSourceDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}

}
