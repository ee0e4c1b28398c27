/*
 * Parameter persistence using only the inherited AbstractDAO operations on the metadata DAO
 * module.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

public class OlapParameterDAO extends AbstractDAO<OlapParameter,String> {

	OlapParameterDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}

}
