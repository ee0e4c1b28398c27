/*
 * Adds and removes MDX expressions on one axis of the query behind an XMLA model, grouped by
 * hierarchy. Both public methods share the same path: getQuax finds the axis or creates it,
 * growing the parsed query and the query adapter together. getHierIndex finds the hierarchy or
 * appends it to the axis. parseExpList turns the strings into Exp objects. The axis (Quax) is then
 * changed, the model fires a change event, and the new axis state is printed to standard output.
 */
package bof.olap.query.navi;

import bof.olap.query.DummyExp;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.olap.query.QueryAdapter;
import com.tonbeller.jpivot.xmla.XMLA_Axis;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_PlaceMembers;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlaceExpressionsOnAxes extends XMLA_PlaceMembers {
	public final static String ID = "expressionsOnAxes";
	private ExpParser expParser = new ExpParser();
	
	public PlaceExpressionsOnAxes() {
		super();
		setId(ID);
	}
	
	public void addExpressionsToAxis(int axisOrdinal, String dimensionName,
			String hierarchyName, String[] expList) {
		
		Quax quax = getQuax(axisOrdinal);
		// Read before getHierIndex, which may append a hierarchy; a newly appended hierarchy then
		// has hierIndex == len.
		int len = quax.getHiers().length;
		int hierIndex = getHierIndex(quax, hierarchyName);
		
		Exp[] parsedExpList = parseExpList(expList, quax.getHiers()[hierIndex]);
		
		// An existing hierarchy takes the expressions as they are. A new one gets them all inside
		// a single braces call, for example {A, B}, so the new hierarchy carries one set
		// expression. With an empty list nothing is added.
		if (hierIndex != len) {
			quax.addExpressions(parsedExpList);
		} else { 
			if (parsedExpList.length != 0) {
				//TODO set the Quax init parameter ?
				Exp funcall = (Exp) quax.getUti().createFunCall("{}", parsedExpList, QuaxUti.FUNTYPE_BRACES);
				quax.addExpressions(new Exp[]{funcall});			
			}
		}
		//TODO Is CurrentMember expression in quax expression list ?
		
		((XMLA_Model) getModel()).fireModelChanged();
		
		logQuaxStatus("add exp", quax, expList);
	}

	private void logQuaxStatus(String action, Quax quax, String[] expList) {
		System.out.print("\n\n----------after "+action+": [");
		for (String exp: expList) {
			System.out.print(exp+", ");
		}
		System.out.println("]");
		System.out.println(quax);
	}
	
	public void removeExpressionsFromAxis(int axisOrdinal, String dimensionName,
			String hierarchyName, String[] expList) {
		
		Quax quax = getQuax(axisOrdinal);
		int hierIndex = getHierIndex(quax, hierarchyName);
		
		Exp[] parsedExpList = parseExpList(expList, quax.getHiers()[hierIndex]);
		
		// Each parsed expression either removes a single expression or, when it matches the
		// hierarchy's whole expression, removes the hierarchy.
		for (Exp parsedExp: parsedExpList) {
			boolean needRemoveHierarchy = needRemoveHierarchy(quax, hierIndex,
					parsedExp);
			
			if (needRemoveHierarchy) { //remove hierarchy
				removeHierarchy(quax, hierIndex);
				// Once the hierarchy is gone, hierIndex no longer points at it, so the remaining
				// expressions are not processed.
				break;
			} else { //remove expression
				quax.removeExpression(parsedExp);
			}			
		}
		
		((XMLA_Model) getModel()).fireModelChanged();
		
		logQuaxStatus("remove exp", quax, expList);
	}

	/**
	 * Removes one hierarchy from an axis by rebuilding the axis from the expressions of every
	 * other hierarchy, or drops the whole axis in the cases below.
	 */
	private void removeHierarchy(Quax quax, int hierIndex) {
		int axisCount = ((XMLA_Model)getModel()).getQueryAdapter().getQuaxes().length;
		boolean isTheOnlyHier = (hierIndex==0 && quax.getHiers().length==1);
		boolean isTheOnlyAxis = (quax.getOrdinal()==0 && axisCount==1);
		boolean isNotColsAxis = (quax.getOrdinal()>0);
		// The whole axis is dropped only when this is its sole hierarchy and the axis is either
		// rows or higher, or the only axis. A columns axis whose sole hierarchy is removed while
		// other axes exist is rebuilt with no hierarchies.
		if (isTheOnlyHier && (isTheOnlyAxis || isNotColsAxis)) {
			OlapQuaxUtil.removeQuax(quax.getOrdinal(), (XMLA_Model) getModel());
			return;
		}
		
		Object[] memberExpressions = new Object[quax.getHiers().length-1];
		// j skips hierIndex. With 3 hierarchies and hierIndex 1, i=0 reads j=0, then i=1 reads
		// j=2.
		for(int i=0, j=0; i<memberExpressions.length; i++, j++) {
			if (hierIndex == i) j++;
			List memberExp = new ArrayList(); ;
			memberExp.addAll(genHierExpList(quax, j));
			memberExpressions[i] = memberExp;
		}
		
		setQueryAxis(new XMLA_Axis(quax.getOrdinal(), ""), memberExpressions);
	}

	/**
	 * Flattens the generated expression of hierarchy j: the arguments of a top-level {} or union
	 * call become separate entries, and anything else stays one entry.
	 */
	private Collection genHierExpList(Quax quax, int j) {
		List expList = new ArrayList();
		Object obj = quax.genExpForDim(j);
		if (! (obj instanceof FunCall)) {
			expList.add(obj);
			return expList;
		}
		FunCall funCall = (FunCall) obj;
		if (!funCall.isCallTo("{}") && !funCall.isCallTo("union")) {
			expList.add(obj);
			return expList;
		}
		Exp[] args = funCall.getArgs();
		for(Exp arg: args) {
			expList.add(arg);
		}
		return expList;
	}

	/**
	 * True when the parsed expression equals the hierarchy's whole generated expression, or equals
	 * it once nested single-element braces are unwrapped.
	 */
	private boolean needRemoveHierarchy(Quax quax, int hierIndex,
			Exp parsedExp) {
		Object hierExp = quax.genExpForDim(hierIndex);
		if (parsedExp.equals(hierExp))
			return true;
		
		if (hierExp instanceof FunCall) {
			FunCall funCall = (FunCall) hierExp;
			Exp expInHier = getExpFromFunCall(funCall);
			if (parsedExp.equals(expInHier))
				return true;
		}
		
		return false;
	}

	/**
	 * Unwraps single-argument braces recursively, so {{X}} yields X. Any other call, including
	 * braces with several arguments, is returned unchanged.
	 */
	private Exp getExpFromFunCall(FunCall funCall) {
		if (funCall.isCallTo("{}") && funCall.getArgs().length == 1) {
			Exp firstArg = funCall.getArgs()[0];
			if (firstArg instanceof FunCall) {
				return getExpFromFunCall((FunCall) firstArg);
			} else {
				return firstArg;
			}
		}
		return funCall;
	}
	
	private Exp[] parseExpList(String[] expList, Hierarchy hierarchy) {
		XMLA_Model xmlaModel = (XMLA_Model) getModel();
		Exp[] parsedExpList = new Exp[expList.length];
		for(int i=0; i<expList.length; i++) {
			// Each string is resolved through the model's MDX expression helper; the result keeps
			// the input order and length.
			Exp exp = expParser.resolve(expList[i], xmlaModel.getMdxExpHelper());
			parsedExpList[i] = exp;
		}
		return parsedExpList;
	}
	
	/**
	 * Matching is by hierarchy unique name. When there is no match, the model's hierarchy with
	 * that name is appended to the axis, and the old length, which is the new index, is returned.
	 */
	private int getHierIndex(Quax quax, String hierarchyName) {
		Hierarchy[] hiers = quax.getHiers();
		for(int i=0; i<hiers.length; i++) {
			if (((XMLA_Hierarchy)hiers[i]).getUniqueName().equals(hierarchyName)) {
				return i;
			}
		}
		
		Hierarchy[] newHiers = new Hierarchy[hiers.length+1];
		System.arraycopy(hiers, 0, newHiers, 0, hiers.length);
		XMLA_Model xmlaModel = (XMLA_Model) getModel();
		newHiers[hiers.length] = xmlaModel.lookupHierByUName(hierarchyName);
		
		quax.setHiers(newHiers);
		
		return hiers.length;
	}
	
	/**
	 * get existing quax or create a new quax in PMDX and its parsed form
	 */
	@SuppressWarnings("unchecked")
	private Quax getQuax(int axisOrdinal) {
		XMLA_Model xmlaModel = (XMLA_Model) getModel();
		QueryAdapter queryAdapter = xmlaModel.getQueryAdapter();
		// The axis count is read again on every pass, so missing axes are created one ordinal at a
		// time. With 1 axis and ordinal 2, axes 1 and then 2 are created.
		for(int axesCount = queryAdapter.getQuaxes().length;
		axesCount <= axisOrdinal;
		axesCount = queryAdapter.getQuaxes().length) {
			createQuax(axesCount);			
		}
		
		return queryAdapter.getQuaxes()[axisOrdinal];
	}
	
	/**
	 * The parsed query is extended first, then the query adapter. Each step checks that its array
	 * length equals the ordinal, which keeps both in step.
	 */
	private void createQuax(int axisOrdinal) {
		addAxisToParsedQuery(axisOrdinal);
		addQuaxToQueryAdapter(axisOrdinal);
	}
	
	private void addQuaxToQueryAdapter(int axisOrdinal) {
		XMLA_Model xmlaModel = (XMLA_Model) getModel();
		Quax[] axes = xmlaModel.getQueryAdapter().getQuaxes();
		if (axes.length != axisOrdinal) {
			throw new RuntimeException("assert faild."+"(TODO)");
		}
		Quax[] newAxes = new Quax[axes.length+1];
		for(int i=0; i<axes.length; i++) {
			newAxes[i] = axes[i];
		}
		
		Quax quax = new Quax(axisOrdinal);
		// The query adapter listens to the new axis, so later changes to it reach the adapter.
		quax.addChangeListener(xmlaModel.getQueryAdapter());
		quax.setUti(new XMLA_QuaxUti());
		quax.init(new ArrayList());
		newAxes[axes.length] = quax;
		xmlaModel.getQueryAdapter().setQuaxes(newAxes);
	}

	private void addAxisToParsedQuery(int axisOrdinal) {
		XMLA_Model xmlaModel = (XMLA_Model) getModel();
		QueryAxis[] axes = xmlaModel.getPQuery().getAxes();
		if (axes.length != axisOrdinal) {
			throw new RuntimeException("assert faild."+"(TODO)");
		}
		QueryAxis[] newAxes = new QueryAxis[axes.length + 1];
		for (int i = 0; i < axes.length; i++) {
			newAxes[i] = axes[i];
		}
		// Ordinal 0 is named COLUMNS and every other ordinal ROWS; the axis expression is a
		// DummyExp.
		QueryAxis queryAxis = new QueryAxis(false, new DummyExp(), 0 == axisOrdinal?"COLUMNS":"ROWS");
		newAxes[axes.length] = queryAxis;
		xmlaModel.getPQuery().setAxes(newAxes);
	}
}
