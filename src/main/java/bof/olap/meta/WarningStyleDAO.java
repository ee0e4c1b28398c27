/*
 * Looks up warning styles by number, lists them ordered by number, and proposes the next style
 * number.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

import java.util.List;

/**
 * 预警样式数据访问对象类
 */
public class WarningStyleDAO extends AbstractDAO<WarningStyle,String> {

	WarningStyleDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	public WarningStyle getByStyleNo(int number){
		return (WarningStyle) findByNamedQueryUnique("WarningStyle.getByStyleNo",new Object[]{number});
	}
	
	/**
	 * Returns 1 when the query finds no style; otherwise returns that style's number plus one,
	 * e.g. 7 gives 8.
	 */
	public int getStyleNo(){
		int styleNo = 1;
		WarningStyle style = (WarningStyle) findByNamedQueryUnique("WarningStyle.getStyleNo",new Object[]{});
		if(style != null){
			styleNo = style.getNumber()+1;
		}
		return styleNo;
	}
	
	public List<WarningStyle> getAllOrderByNumber(){
		return findByNamedQuery("WarningStyle.getAllOrderByNumber",new Object[]{});
	}
}
