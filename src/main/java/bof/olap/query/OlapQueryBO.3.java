package bof.olap.query;

import bof.BOFException;
import bof.catalogtree.PurviewType;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.meta.Cube;
import bof.olap.meta.CustomMember;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapQuery;
import bof.olap.query.navi.ExpParser;
import bof.olap.query.navi.OlapQuaxUtil;
import bof.olap.query.navi.PlaceExpressionsOnDice;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxBean;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Quax;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;
import com.tonbeller.jpivot.xmla.XMLA_SortRank;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class OlapQueryBO implements IOlapQueryBO {
	
	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	private Cube cube;

	private OlapQuery olapQuery = null;//原有属性

	/**
	 * 页面展现的是olapModel。querydefine是olapModel的另一种表现形式，持久化到文件，和表中。
	 */
	private XMLA_Model olapModel;
	
	private WarningHelper warningHelper = new WarningHelper();
	
	/**
	 * olapQuery 解析成 OlapQueryDefine, 以便于管理。
	 */
	OlapQueryDefine queryDefine = new OlapQueryDefine();

	XMLA_Memento memo;
	/** Result axes. TODO supports Cell properties? */
	private com.tonbeller.jpivot.olap.model.Axis[] axes = null;

	private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();
	
	private QueryStatus queryStatus = new QueryStatus(this);
	
	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();

	private List<String> delHierList = new ArrayList<String>();

	/**
	 * The memo is rebuilt from scratch on every call.
	 */
	private void updateMemoFromQuaxs() {

		memo = new XMLA_Memento();
		memo.setMdxQuery(olapModel.getCurrentMdx());

		boolean useQuax = olapModel.getQueryAdapter().isUseQuax();
		memo.setUseQuax(useQuax);

		// Axes and slicer are stored only in quax mode. In MDX mode the memo carries just the MDX
		// text.
		if (useQuax) {

			Quax[] quaxes = olapModel.getQueryAdapter().getQuaxes();
			QuaxBean[] quaxBeans = new QuaxBean[quaxes.length];

			for (int i = 0; i < quaxes.length; i++) {
				quaxBeans[i] = new QuaxBean();
				try {
					olapModel.beanFromQuax(quaxBeans[i], quaxes[i]);
				} catch (OlapException e) {
					throw new BOFException(
							OlapErrorCode.OLAP_QUERY_QUAXTOBEAN_ERROR, e);
				}
			}
			memo.setQuaxes(quaxBeans);
			Exp slicerExp = olapModel.getPQuery().getSlicer();
			if (slicerExp != null) {
				ExpBean silcerBean = null;
				try {
					silcerBean = olapModel.createBeanFromExp(slicerExp);
				} catch (OlapException e) {
					throw new BOFException(
							OlapErrorCode.OLAP_QUERY_SLICERTOBEAN_ERROR, e);
				}
				memo.setSlicerMembers(silcerBean);
			}
		}

		memo.setAxesSwapped(olapModel.getQueryAdapter().isSwapAxes());

		XMLA_SortRank sortExt = (XMLA_SortRank) olapModel
				.getExtension("sortRank");
		// The sort state is stored only when the sortRank extension is present.
		if (sortExt != null) {
			olapModel.storeSort(sortExt, memo);
		}
	}
	
	/**
	 * Returns true when there is no memo. Returns false when any axis or slicer argument could not
	 * be restored.
	 */
	private boolean updateQuaxsFromMemo() {
		
		boolean success = true;

		// restore memo
		if (this.memo == null) {
			// nothing to do
			return success;
		}

		boolean useQuax = memo.isUseQuax();
		olapModel.getQueryAdapter().setUseQuax(useQuax);

		if (useQuax) {

			QuaxBean[] quaxBeans = memo.getQuaxes();

			// clean up axes
			olapModel.getQueryAdapter().setQuaxes(new XMLA_Quax[0]);
			olapModel.getPQuery().setAxes(new QueryAxis[0]);

			if (quaxBeans != null) {
				
				// create result axes
				for (int i = 0; i < quaxBeans.length; i++) {
					// Axes must be created in ordinal order from an empty query, because
					// addAxisToParsedQuery rejects any ordinal other than the current axis count.
					createQuax(i);
				}
				
				//ignor error of adding member of database whiout access right
				Quax[] quaxes = olapModel.getQueryAdapter().getQuaxes();
				for (int i = 0; i < quaxes.length; i++) {
					try {
						olapModel.quaxFromBean(quaxes[i], quaxBeans[i]);
					} catch (OlapException e) {

						// A failed axis is dropped unless it is the column axis while other axes
						// exist, so a lone failing axis, or any failing row axis, disappears
						// rather than stay half restored. Either way the restore reports failure.
						boolean isTheOnlyAxis = (i == 0 && quaxes.length == 1);
						boolean isNotColsAxis = i > 0;
						if(isTheOnlyAxis || isNotColsAxis) {
	                        OlapQuaxUtil.removeQuax(i, olapModel);
						}
						
						success = false;
					}
				}

				// forces the query to get (re)executed. To have a consistent
				// model (e.g. quaxes/result match MDX) the model forces
				// an execution and retrieves a new QueryAdapter result.
				olapModel.setResultNull();
			}

		} else { // useMdx
			try {
				olapModel.setUserMdx(memo.getMdxQuery());
			} catch (OlapException e) {
				throw new BOFException(OlapErrorCode.OLAP_QUERY_MDX_ERROR, e);
			}
		}

		// create result slicer
		ExpBean slicerBean = memo.getSlicerMembers();
		if (slicerBean != null) {

			Exp[] exps = null;
			List<Exp> expressions = new ArrayList<Exp>();
			try {

				exps = new Exp[slicerBean.getArgs().length];
				PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
						.getExtension("expressionsOnDice");
				ExpParser parser = new ExpParser();
				for (int i = 0; i < slicerBean.getArgs().length; i++) {
					String hierName = null;
					// ignore error of db auth
					try {
						ExpBean arg = slicerBean.getArgs()[i];

						switch (arg.getType()) {
						// Type 0 is a member and type 1 is a hierarchy. Any other type contributes
						// nothing to the slicer.
						case 0: // member
							XMLA_Member m = (XMLA_Member) olapModel
									.lookupMemberByUName(arg.getName());
							String old = null;
							if (m != null) {
								XMLA_Hierarchy hier = (XMLA_Hierarchy) m
										.getHierarchy();
								String paramName = "_BOF_Dice_"
										+ "CustomerMember_"
										+ hier.getUniqueName().replace('[', '_')
												.replace(']', '_').replace('.',
														'_');
								// put returns the previous mapping, so old stays null only when
								// this hierarchy was not yet on the dice. If the member lookup
								// fails, old also stays null and the parameter member is built
								// below.
								old = (String) queryStatus.getHierarchiesOnDice().put(
										hier.getUniqueName(),
										hier.getUniqueName());
							}

							// 如果以前没有使用过这个自定义成员， 在使用了strParameter的地方，加上了该paramName ，
							// 就得创建个自定义成员
							if (old == null) {// 根据parameter 来 产生 成员(

								XMLA_Hierarchy memberHier;
								if (arg.getHierarchyName() == null) {
									String memName = arg.getName();
									// The hierarchy is first taken as the name up to the first
									// dot, e.g. "[Store].[USA]" gives "[Store]". If that lookup
									// fails, the name up to the second dot is tried, e.g.
									// "[Store].[Region].[USA]" gives "[Store].[Region]".
									int index = memName.indexOf('.');
									memberHier = (XMLA_Hierarchy) olapModel
											.lookupHierByUName(memName
													.substring(0, index));
									if (memberHier == null) {
										index = memName.indexOf('.', index + 1); // 看看是不是有两层限定
										memberHier = (XMLA_Hierarchy) olapModel
												.lookupHierByUName(memName
														.substring(0, index));
									}
								} else {
									
									
									memberHier = (XMLA_Hierarchy) olapModel
											.lookupHierByUName(arg.getHierarchyName());
								}

								// Brackets and dots become underscores, so "[Store].[Region]"
								// gives "_BOF_Dice_CustomerMember__Store___Region_". The same rule
								// is used at 208, 292 and 334 and must stay identical.
								String memberParamName = "_BOF_Dice_"
										+ "CustomerMember_"
										+ memberHier.getUniqueName().replace(
												'[', '_').replace(']', '_')
												.replace('.', '_');

								old = (String) queryStatus.getHierarchiesOnDice().put(
										memberHier.getUniqueName(),
										memberHier.getUniqueName());

								String memName = memberHier.getUniqueName()
										+ ".[" + memberParamName + "]";
								// TODO DRY
								Formula f = parser
										.parseCustomMember(
												memName,
												"Sum({Parameter(\""
														+ memberParamName
														+ "\")})");

								olapModel.getPQuery().addFormula(f);

								m = (XMLA_Member) olapModel
										.lookupMemberByUName(memName);
								if (m == null) {
									m = new XMLA_Member(olapModel, memName,
											memberHier.getLabel(), memberHier,
											null, true);
								}

								placeExpressionsOnDice
										.createOutputParameter(
												this,
												memberParamName,
												(XMLA_Hierarchy) memberHier,
												new HashSet<String>(), true);
								f.setHierarchy(memberHier);
								// These casts walk the shape parsed from the formula text above,
								// Sum -> braces -> Parameter. Changing that text means changing
								// this walk.
								FunCall sumExp = (FunCall) f.getExp();
								sumExp.setHierarchy(memberHier);
								FunCall bracesFunCall = (FunCall) sumExp
										.getArgs()[0];
								FunCall paramFunCall = (FunCall) bracesFunCall
										.getArgs()[0];
								paramFunCall.setPQuery(olapModel.getPQuery());
							}

							else {
								XMLA_Hierarchy memberHier = (XMLA_Hierarchy) m
										.getHierarchy();

								String memberParamName = "_BOF_Dice_"
										+ "CustomerMember_"
										+ memberHier.getUniqueName().replace(
												'[', '_').replace(']', '_')
												.replace('.', '_');

								// Hierarchies listed as using a member set are referenced on the
								// slicer through the calculated member. Any other hierarchy gets a
								// bare Parameter call.
								if (placeExpressionsOnDice
										.getHierarchiesUsingMemberSet()
										.contains(memberParamName)) {
									
									String memName = memberHier.getUniqueName()
											+ ".[" + memberParamName + "]";
									m = (XMLA_Member) olapModel
											.lookupMemberByUName(memName);
									if (m == null) {
										m = new XMLA_Member(olapModel, memName,
												memberHier.getLabel(),
												memberHier, null, true);
									}
								} else {
									String memName = memberHier.getUniqueName()
										+ ".[" + memberParamName + "]";
									FunCall param = new FunCall("Parameter",
											new Exp[] { Literal
													.createString('"'
															+ memberParamName
															+ '"') }, 0);
									param.setPQuery(olapModel.getPQuery());
									param.setHierarchy(memberHier);
									exps[i] = param;
									expressions.add(param);
									// continue skips the shared assignment below, because the
									// Parameter call is already placed.
									continue;
								}
							}

							exps[i] = m;
							expressions.add(m);
							break;
						// An unknown hierarchy name fails here, and that hierarchy is recorded for
						// deletion by the catch below.
						case 1: // hierarchy
							hierName = arg.getHierarchyName();
							XMLA_Hierarchy hier = (XMLA_Hierarchy) olapModel
									.lookupHierByUName(hierName);
							String paramName = "_BOF_Dice_"
									+ "CustomerMember_"
									+ hier.getUniqueName().replace('[', '_')
											.replace(']', '_')
											.replace('.', '_');
							old = (String) queryStatus.getHierarchiesOnDice().put(
									hierName, hierName);
							if (old == null) {// 根据parameter 来 产生 成员
							
								placeExpressionsOnDice
										.createOutputParameter(this, paramName,
												hier, new HashSet<String>(),
												false);
							}
							if (placeExpressionsOnDice
									.getHierarchiesUsingMemberSet().contains(
											paramName)) {
								
								String memName = hierName + ".[" + paramName + "]";
								m = (XMLA_Member) olapModel
										.lookupMemberByUName(memName);
								if (m == null) {
									m = new XMLA_Member(olapModel, memName,
											hier.getLabel(), hier,
											null, true);
								}
								exps[i] = m;
								expressions.add(m);
								
							}
							else {
								FunCall param = new FunCall("Parameter",
										new Exp[] { Literal
												.createString('"'
														+ paramName
														+ '"') }, 0);
								param.setPQuery(olapModel.getPQuery());
								param.setHierarchy(hier);
								exps[i] = param;
								expressions.add(param);
							}
							break;
						default:
							break;
						}

					} catch (Exception e) {
						success = false;
						if(hierName!=null) {
							delHierList.add(hierName);
						}
					
					}
				}
				// The slicer is built from expressions, not exps, so failed and unknown argument
				// types leave no null gap.
				FunCall f = new FunCall("()", expressions.toArray(new Exp[expressions.size()]), 6);
				olapModel.getPQuery().setSlicer(f);
			} catch (Exception e) {
				// Any failure outside the per-argument handling aborts the restore as an unchecked
				// exception.
				throw new IllegalArgumentException(e.toString(), e);
			}

		}

		XMLA_SortRank sortExt = (XMLA_SortRank) olapModel
				.getExtension("sortRank");
		olapModel.restoreSort(sortExt, memo);

		((XMLA_QueryAdapter) olapModel.getQueryAdapter()).setSwapAxes(memo
				.isAxesSwapped());
		
		return success;
	}

	private String memoToXml() {
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		XMLEncoder e = new XMLEncoder(outs);
		e.writeObject(memo);
		e.close();
		String xml = null;
		try {
			// Every JVM supports UTF-8, so xml is not expected to stay null.
			xml = outs.toString("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			log.error(ex.getMessage(),ex);
		}
		return xml;
	}

	// =================================================
	// ================ 持久化 ===========================
	//==================================================

	/* (non-Javadoc)
	 * @see bof.olap.query.IOlapQueryBO#save()
	 */
	@Override
	public void save() {
		// Nothing is saved when no query is loaded.
		if (this.olapQuery == null) {
			return;
		}

		// Write access is checked before the model or the store is touched.
		OlapMetadataService.getInstance().getCatalogTreeModule()
				.assertAccessible(olapQuery.getId(), PurviewType.WRITE);

		updateOlapQueryFromModel();

		OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
		
		warningHelper.saveWarnings(olapQuery.getId());

	}	
	
	/* (non-Javadoc)
	 * @see bof.olap.query.IOlapQueryBO#saveAs()
	 */
	@Override
	public void saveAs() {
		// Nothing is saved when no query is loaded.
		if (this.olapQuery == null) {
			return;
		}

		OlapMetadataService.getInstance().getCatalogTreeModule()
				.assertAccessible(olapQuery.getId(), PurviewType.WRITE);

		// Fresh ids make the later sync insert every custom member and named set as a new row.
		// Rows stored under the old ids for this query id are deleted.
		updateCustomMembers();
		updateNamedSets();
		updateOlapQueryFromModel();

		OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
		
		String oldOltpId = this.queryStatus.getOltpViewId();
		// The oltp id is replaced only when the query status holds one.
		if(oldOltpId!=null) {
			String newOltpId = UUIDGenerator.generate();
			olapQuery.setDefine(StringUtil.replace(olapQuery.getDefine(), oldOltpId, newOltpId));
		}
		
		warningHelper.saveWarnings(olapQuery.getId());

	}

	private void updateCustomMembers() {
		
		List<CustomMember> oldCustomMembers = getCustomMembers();
		List<CustomMember> newCustomMembers = new ArrayList<CustomMember>();
		
		for(CustomMember oldCustomMember : oldCustomMembers) {
			CustomMember newCustomMember = (CustomMember)oldCustomMember.clone();
			newCustomMember.setId(UUIDGenerator.generate());
			
			// The in-use copy takes the new id so its references follow the clone.
			CustomMember usedCustomMember = getUsedCustomMemberById(oldCustomMember.getId());
			if(usedCustomMember!=null) {
				usedCustomMember.setId(newCustomMember.getId());
			}
			
			newCustomMembers.add(newCustomMember);
		}
		
		this.getCustomMembers().clear();
		this.getCustomMembers().addAll(newCustomMembers);
	}

	private void updateNamedSets() {
		
		List<NamedSet> oldNamedSets = getNamedSets();
		List<NamedSet> newNamedSets = new ArrayList<NamedSet>();
		
		for(NamedSet oldNamedSet : oldNamedSets) {
			NamedSet newNamedSet = (NamedSet)oldNamedSet.clone();
			newNamedSet.setId(UUIDGenerator.generate());
			
			NamedSet usedNamedSet = getUsedNamedSetById(oldNamedSet.getId());
			if(usedNamedSet!=null) {
				usedNamedSet.setId(newNamedSet.getId());
			}
			
			newNamedSets.add(newNamedSet);
		}
		
		this.getNamedSets().clear();
		this.getNamedSets().addAll(newNamedSets);
		
	}

	/**
	 * Order matters. The memo is rebuilt and serialized before the define and child rows are
	 * saved. The model is then rebuilt from that same memo, and its failure flag is ignored here.
	 */
	private void updateOlapQueryFromModel() {
		fillQueryDefine();
		updateMemoFromQuaxs();
		String xml = memoToXml();
		olapQuery.setContent(xml);

		olapQuery.setCubeId(cube.getId());

		queryStatus.setQueryDefine(this.getCurrentQueryState());

		String defineXML = XmlUtility.save(queryStatus.toXmlNode());
		olapQuery.setDefine(defineXML);

		saveCustomMembers(olapQuery.getId());
		saveNameSets(olapQuery.getId());
		
		this.updateQuaxsFromMemo();
	}

	/**
	 * Synchronises rows by id. Stored rows with no matching current item are deleted, matching
	 * ones get alias, desc, mdxDefine and componentDefine copied, and the rest are inserted under
	 * this query id.
	 */
	private void saveCustomMembers(String olapQueryId) {
		List<CustomMember> dbItems = OlapDAOFactory.getCustomMemberDAO()
				.getByReportId(olapQueryId);
		List<CustomMember> deletedDBItems = new ArrayList<CustomMember>(dbItems);
		List<CustomMember> currentItem = this.getCustomMembers();
		for (int i = 0; i < currentItem.size(); i++) {
			CustomMember item = currentItem.get(i);
			boolean isExist = false;
			for (Iterator<CustomMember> it = deletedDBItems.iterator(); it
					.hasNext();) {
				CustomMember deleteItem = it.next();
				// Each matched stored row is removed from the list, so a second current item with
				// the same id finds no match and is inserted as new.
				if (deleteItem.getId().equals(item.getId())) {
					isExist = true;
					it.remove();
					break;
				}
			}
			if (!isExist) {
				item.setReportId(olapQueryId);
				OlapDAOFactory.getCustomMemberDAO().save(item);
			} else {
				CustomMember dbItem = (CustomMember) OlapDAOFactory
						.getCustomMemberDAO().load(item.getId());
				dbItem.setAlias(item.getAlias());
				dbItem.setDesc(item.getDesc());
				dbItem.setMdxDefine(item.getMdxDefine());
				dbItem.setComponentDefine(item.getComponentDefine());
				OlapDAOFactory.getCustomMemberDAO().update(dbItem);
			}
		}

		for (CustomMember deleteItem : deletedDBItems) {
			OlapDAOFactory.getCustomMemberDAO().delete(deleteItem);
		}

	}

	/**
	 * Same id-based synchronisation as saveCustomMembers, without componentDefine.
	 */
	private void saveNameSets(String olapQueryId) {
		List<NamedSet> dbItems = OlapDAOFactory.getNamedSetDAO()
				.getByReportId(olapQueryId);
		List<NamedSet> deletedDBItems = new ArrayList<NamedSet>(dbItems);
		List<NamedSet> currentItem = this.getNamedSets();
		for (int i = 0; i < currentItem.size(); i++) {
			NamedSet item = currentItem.get(i);
			boolean isExist = false;
			for (Iterator<NamedSet> it = deletedDBItems.iterator(); it
					.hasNext();) {
				NamedSet deleteItem = it.next();
				if (deleteItem.getId().equals(item.getId())) {
					isExist = true;
					it.remove();
					break;
				}
			}
			if (!isExist) {
				item.setReportId(olapQueryId);
				OlapDAOFactory.getNamedSetDAO().save(item);
			} else {
				NamedSet dbItem = (NamedSet) OlapDAOFactory.getNamedSetDAO()
						.load(item.getId());
				dbItem.setAlias(item.getAlias());
				dbItem.setDesc(item.getDesc());
				dbItem.setMdxDefine(item.getMdxDefine());
				OlapDAOFactory.getNamedSetDAO().update(dbItem);
			}
		}

		for (NamedSet deleteItem : deletedDBItems) {
			OlapDAOFactory.getNamedSetDAO().delete(deleteItem);
		}

	}

	private void fillQueryDefine() {
	}

	
	public static OlapQuery loadOlapQuery(String olapQueryId) {
		return (OlapQuery) OlapDAOFactory.getOlapQueryDAO().load(olapQueryId);
	}

	
	private QueryStatus loadQueryStatusFromXml(OlapQuery olapQuery) {
		String queryStatusXmlDefine = olapQuery.getDefine();
		return new QueryStatus(this,olapQuery,XmlUtility.parse(queryStatusXmlDefine));
	}

	/**
	 * Appends to the current list without clearing it.
	 */
	private void loadCustomMembers(String olapQueryId) {
		List<CustomMember> dbItems = OlapDAOFactory.getCustomMemberDAO()
				.getByReportId(olapQueryId);
		for (CustomMember item : dbItems) {
			this.getCustomMembers().add(item);
		}
	}
	
	/**
	 * Replaces the list with the cube-level custom members for the current cube.
	 */
	private void loadGlobalCustomMember() {
		this.globalCustomMembers = OlapMetadataService.getInstance()
				.getCubeCustomMembers(cube.getId());
	}

	/**
	 * Replaces the list with the cube-level named sets for the current cube.
	 */
	private void loadGlobalNamedSet() {
		this.globalNamedSets = OlapMetadataService.getInstance()
				.getCubeNamedSets(cube.getId());
	}

	/**
	 * Appends to the current list without clearing it.
	 */
	private void loadNamedSets(String olapQueryId) {
		List<NamedSet> dbItems = OlapDAOFactory.getNamedSetDAO()
				.getByReportId(olapQueryId);
		for (NamedSet item : dbItems) {
			this.getNamedSets().add(item);
		}
	}

	public OlapQuery getOlapQueryById(String reportId) {
		return (OlapQuery) OlapDAOFactory.getOlapQueryDAO().load(reportId);
	}

	private Cube loadCube(OlapQuery olapQuery) {
		String cubeId = olapQuery.getCubeId();
		return (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);
	}

	
	// ========================================================
	// =========JPivot model to QueryDefine=====================
	// ========================================================

	
	public OlapQueryDefine getQueryDefine() {
		return queryDefine;
	}

	public void setQueryDefine(OlapQueryDefine queryDefine) {
		this.queryDefine = queryDefine;
	}

	
	public OlapQueryDefine getCurrentQueryState() {
		return QueryDefineUtil.genQueryDefineFromModel(this, olapModel);
	}
	
	private void createQuax(int axisOrdinal) {
		
		addAxisToParsedQuery(axisOrdinal);
		
		addQuaxToQueryAdapter(axisOrdinal);
	}
	
	private void addAxisToParsedQuery(int axisOrdinal) {
		QueryAxis[] axes = olapModel.getPQuery().getAxes();
		// The new axis must go exactly at the end of the current axes.
		if (axes.length != axisOrdinal) {
			throw new RuntimeException("assert faild.(TODO)");
		}

		QueryAxis[] newAxes = new QueryAxis[axes.length + 1];
		for (int i = 0; i < axes.length; i++) {
			newAxes[i] = axes[i];
		}
		QueryAxis queryAxis = new QueryAxis(false, new DummyExp(),
				(0 == axisOrdinal ? "COLUMNS" : "ROWS"));
		newAxes[axes.length] = queryAxis;
		
		olapModel.getPQuery().setAxes(newAxes);
	}

}
